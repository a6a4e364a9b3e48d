package kr.daldezo.volt

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetCommandService::class.java.name, started.component?.className)
        Robolectric.buildService(WidgetCommandService::class.java, started).create().startCommand(0, 1)
        val expected = "전면 트렁크\n" + app.getString(R.string.widget_login_required)
        val deadline = System.currentTimeMillis() + 5_000
        while (label.text.toString() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(expected, label.text.toString())
    }
}
