// Host stand-in: the WebView's messaging part, which Robolectric lacks (it runs no JavaScript and
// reports no WEB_MESSAGE_LISTENER). The shadows report the feature, keep the listener the app
// registers and every script it evaluates; WebViewHost delivers a page's message and answers a
// script's callback as the page would.
package stubs.host

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWebView

object WebViewHost {
    /** The registered listener and its WebView; null when none is registered. */
    var listener: Pair<WebView, WebViewCompat.WebMessageListener>? = null
    /** Every script evaluated, in order, with its callback. */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    /** Delivers [json] as a message the app-origin main frame posted. */
    fun post(json: String) {
        val (webView, target) = checkNotNull(listener) { "no web message listener" }
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
            override fun postMessage(message: ByteArray) {}
        }
        target.onPostMessage(webView, WebMessageCompat(json), Uri.parse("https://appassets.androidplatform.net"), true, reply)
    }

    /** Answers the callback of the last script starting with [prefix] with the JSON text [value]. */
    fun answer(prefix: String, value: String) {
        scripts.last { it.first.startsWith(prefix) }.second?.onReceiveValue(value)
    }
}

@Implements(WebViewFeature::class)
class WebViewFeatureShadow {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class WebViewCompatShadow {
    companion object {
        @JvmStatic @Implementation
        fun addWebMessageListener(
            webView: WebView,
            name: String,
            origins: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            WebViewHost.listener = webView to listener
        }

        @JvmStatic @Implementation
        fun removeWebMessageListener(webView: WebView, name: String) {
            WebViewHost.listener = null
        }

        @JvmStatic @Resetter
        fun reset() {
            WebViewHost.listener = null
            WebViewHost.scripts.clear()
        }
    }
}

@Implements(WebView::class)
class WebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        WebViewHost.scripts += script to callback
        super.evaluateJavascript(script, callback)
    }
}
