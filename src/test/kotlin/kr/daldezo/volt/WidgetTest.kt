/*
 * Places a FrontTrunkWidget through Robolectric's AppWidgetManager shadow and checks its label. It
 * then taps the widget with no session and expects WidgetCommandService to start and put a
 * login-required line under the title.
 */
package kr.daldezo.volt

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.runService
import start.waitFor
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun placedWidgetShowsTitleAndTapBeforeSignInAsksForLogin() {
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val id = host.createWidget(FrontTrunkWidget::class.java, R.layout.widget_control)
        val view = host.getViewFor(id)
        val label = view.findViewById<TextView>(R.id.widget_label)
        assertEquals("전면 트렁크", label.text.toString())

        view.findViewById<android.view.View>(R.id.widget_root).performClick()
        // Lets the click's posted work run on the main looper before the started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetCommandService::class.java.name, started.component?.className)
        runService(started)
        val expected = "전면 트렁크\n" + app.getString(R.string.widget_login_required)
        // The label is polled for up to 5 s and then asserted, so a timeout fails the test instead
        // of passing silently.
        waitFor(5_000) { label.text.toString() == expected }
        assertEquals(expected, label.text.toString())
    }
}
