/*
 * Walks WatchInstallActivity through a full run against WatchAdbd. It pairs with the code on the
 * pairing port, checks that the app is absent, installs it, then checks again and finds it
 * present. After each tap the test waits for the shared WatchInstaller to stop being busy, and
 * requires the on-screen message to equal the installer's state message.
 */
package kr.daldezo.volt

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.signAsBundledWatchApk
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.watchadbd.WatchAdbd
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchInstallTest {
    @Test
    fun pairsChecksAndInstallsOnTheStandInWatch() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        signAsBundledWatchApk(app)
        val watch = WatchAdbd().apply { start() }
        val screen = Robolectric.buildActivity(WatchInstallActivity::class.java).setup().get()
        // Types into the fields, taps the button and waits for the run; gives the phase it ended in.
        fun tap(button: Int, port: Int, code: String = ""): String {
            screen.findViewById<EditText>(WatchInstallActivity.ADDRESS).setText("127.0.0.1:$port")
            screen.findViewById<EditText>(WatchInstallActivity.CODE).setText(code)
            screen.findViewById<View>(button).performClick()
            val installer = WatchInstaller.get(app)
            // Polls up to 600 times at 100 ms, about 60 s; once busy is false, each remaining
            // round returns without sleeping.
            repeat(600) { if (installer.state.busy) Thread.sleep(100) }
            // Lets posted main-thread work run, so the message view has caught up with the
            // installer state before it is compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(installer.state.message, screen.findViewById<TextView>(WatchInstallActivity.MESSAGE).text.toString())
            return installer.state.phase
        }
        try {
            assertEquals("paired", tap(WatchInstallActivity.PAIR, watch.pairingPort, watch.code))
            assertEquals("absent", tap(WatchInstallActivity.CHECK, watch.connectPort))
            assertEquals("installed", tap(WatchInstallActivity.INSTALL, watch.connectPort))
            assertEquals("present", tap(WatchInstallActivity.CHECK, watch.connectPort))
        } finally { watch.stop() }
    }
}
