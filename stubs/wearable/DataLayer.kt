// Stand-in for the Wear Data Layer (Google Play services on the watch and on the phone), in-process
// between a watch node and a phone node: Wearable.getMessageClient / getCapabilityClient answer with
// clients whose called members work, with the real Tasks. A message to the phone reaches the
// MESSAGE_RECEIVED service the phone manifest declares, on a worker thread; a message to the watch
// reaches the listeners added on a MessageClient, on the main thread. The phone node advertises the
// capabilities of its R.array.android_wear_capabilities.
package stubs.wearable

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.google.android.gms.wearable.WearableStatusCodes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kr.daldezo.volt.R
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Wearable::class)
class DataLayer {
    companion object {
        const val PHONE = "phone-node"
        const val WATCH = "watch-node"

        /** The watch's message listeners, each with the paths its filter accepts. */
        private val listeners = ConcurrentHashMap<MessageClient.OnMessageReceivedListener, (String) -> Boolean>()
        /** The phone's listener services, created once each as the system would. */
        private val services = ConcurrentHashMap<String, WearableListenerService>()
        /** The phone side's single worker, as a WearableListenerService runs its callbacks. */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "wearable-phone").apply { isDaemon = true } }
        private val requests = AtomicInteger()

        /** False while the phone is out of the watch's range: not listed, and messages to or from it fail. */
        @Volatile var phoneInRange = true

        /** The application the state belongs to: Robolectric makes a new one for every test. */
        private var application: Context? = null

        @JvmStatic @Implementation
        fun getMessageClient(context: Context): MessageClient = Messages(fresh(context))

        @JvmStatic @Implementation
        fun getCapabilityClient(context: Context): CapabilityClient = Capabilities(fresh(context))

        /** A new application (a new test) starts both devices afresh, as new processes would. */
        @Synchronized
        private fun fresh(context: Context): Context {
            if (application !== context.applicationContext) {
                application = context.applicationContext
                phoneInRange = true
                listeners.clear()
                services.clear()
                // Robolectric keeps app statics from test to test: WearPhoneRuntime's controller
                // would keep the previous test's application context.
                Class.forName("kr.daldezo.volt.WearPhoneRuntime").getDeclaredField("controller")
                    .apply { isAccessible = true }.set(null, null)
            }
            return context
        }
    }

    private class Messages(context: Context) : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> {
            val path = uri.path.orEmpty()
            listeners[listener] = { it == path || (filter == FILTER_PREFIX && it.startsWith(path)) }
            return Tasks.forResult(null)
        }

        override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> =
            Tasks.forResult(listeners.remove(listener) != null)

        override fun sendMessage(node: String, path: String, data: ByteArray?): Task<Int> {
            if (!phoneInRange || (node != PHONE && node != WATCH)) {
                return Tasks.forException(ApiException(Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED)))
            }
            val id = requests.incrementAndGet()
            val event = Event(id, path, if (node == PHONE) WATCH else PHONE, data?.copyOf() ?: ByteArray(0))
            if (node == PHONE) {
                val intent = Intent(ACTION_MESSAGE_RECEIVED, Uri.parse("wear://$WATCH$path"))
                    .setPackage(applicationContext.packageName)
                applicationContext.packageManager.queryIntentServices(intent, 0).forEach { found ->
                    val name = found.serviceInfo.name
                    val service = services.getOrPut(name) {
                        @Suppress("UNCHECKED_CAST")
                        Robolectric.buildService(Class.forName(name) as Class<WearableListenerService>).create().get()
                    }
                    worker.execute { service.onMessageReceived(event) }
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    listeners.forEach { (listener, accepts) -> if (accepts(path)) listener.onMessageReceived(event) }
                }
            }
            return Tasks.forResult(id)
        }

        override fun addListener(listener: OnMessageReceivedListener): Task<Void> = unused()
        override fun addRpcService(service: RpcService, path: String): Task<Void> = unused()
        override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = unused()
        override fun removeRpcService(service: RpcService): Task<Boolean> = unused()
        override fun sendRequest(node: String, path: String, data: ByteArray?): Task<ByteArray> = unused()
    }

    private class Capabilities(context: Context) : CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun getCapability(name: String, filter: Int): Task<CapabilityInfo> {
            val advertised = applicationContext.resources.getStringArray(R.array.android_wear_capabilities)
            val nodes = if (phoneInRange && name in advertised) setOf<Node>(Phone) else emptySet()
            return Tasks.forResult(object : CapabilityInfo {
                override fun getName() = name
                override fun getNodes() = nodes
            })
        }

        // Capabilities never change in-process, so listeners are accepted and never called.
        override fun addListener(listener: OnCapabilityChangedListener, name: String): Task<Void> = Tasks.forResult(null)
        override fun removeListener(listener: OnCapabilityChangedListener, name: String): Task<Boolean> = Tasks.forResult(true)

        override fun addListener(listener: OnCapabilityChangedListener, uri: Uri, filter: Int): Task<Void> = unused()
        override fun removeListener(listener: OnCapabilityChangedListener): Task<Boolean> = unused()
        override fun addLocalCapability(name: String): Task<Void> = unused()
        override fun removeLocalCapability(name: String): Task<Void> = unused()
        override fun getAllCapabilities(filter: Int): Task<Map<String, CapabilityInfo>> = unused()
    }

    private object Phone : Node {
        override fun getId() = PHONE
        override fun getDisplayName() = "휴대전화"
        override fun isNearby() = true
    }

    private class Event(
        private val id: Int, private val path: String, private val source: String, private val data: ByteArray,
    ) : MessageEvent {
        override fun getRequestId() = id
        override fun getPath() = path
        override fun getSourceNodeId() = source
        override fun getData() = data
    }
}

private fun unused(): Nothing = throw UnsupportedOperationException("not called by VOLT")
