/*
 * Hosts the watch UI: it forwards each action from the screen to a WatchController, and the
 * controller's state callback renders into the screen. Lifecycle, visibility and saved state are
 * passed on to the controller. An action carried by the launching intent is taken once through
 * WatchActionEntry and kept for 30 seconds. The render callback runs it the first time the status
 * screen appears, or drops it on an error, a disconnect or the deadline.
 */
package kr.daldezo.volt.watch

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import kr.daldezo.volt.wear.WearProtocol

class WatchActivity : ComponentActivity() {
    private lateinit var screen: WatchScreen
    private lateinit var controller: WatchController
    private var entryAction: WearProtocol.Action? = null
    /**
     * Time from SystemClock.elapsedRealtime, in milliseconds, after which a held entry action is
     * dropped.
     */
    private var entryDeadline = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when restoring saved state, so a recreated activity does not run the entry
        // action again.
        if (savedInstanceState == null) acceptEntry(intent)
        // The screen must exist before the controller, because the controller's callback renders
        // into it; the Actions object only reads controller when called, after it is assigned.
        screen = WatchScreen(this, object : WatchScreen.Actions {
            override fun refresh() = controller.refresh()
            override fun choosePhone(node: String) = controller.choosePhone(node)
            override fun changePhone() = controller.changePhone()
            override fun requestLive() {
                // A manual request replaces any held entry action, so it cannot fire later on top
                // of this one.
                entryAction = null
                controller.requestLive()
            }

            override fun requestWake() {
                entryAction = null
                controller.requestWake()
            }

            override fun confirmLive() = controller.confirmLive()
            override fun prepare(action: WearProtocol.Action) = controller.prepare(action)
            override fun confirm() = controller.confirm()
            override fun cancel() {
                controller.cancelConfirmation()
            }
            override fun lookupResult() = controller.lookupResult()
            override fun acknowledgeUnknown() = controller.acknowledgeUnknown()
        })
        controller = WatchController(WearLink(this), savedInstanceState) { state ->
            screen.render(state)
            val action = entryAction
            // The entry action runs once the status screen shows up before the deadline.
            if (SystemClock.elapsedRealtime() > entryDeadline || state.screen in listOf(Screen.ERROR, Screen.DISCONNECTED)) {
                entryAction = null
            } else if (action != null && state.screen == Screen.STATUS) {
                entryAction = null
                // Posted so prepare runs after the current render; the identity check skips it if
                // a newer state has arrived meanwhile.
                screen.post {
                    if (controller.state === state && state.screen == Screen.STATUS) controller.prepare(action)
                }
            }
        }
        setContentView(screen)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first closes an open confirmation and only finishes when there was none to
                // cancel.
                if (!controller.cancelConfirmation()) finish()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A pending request must be settled before a new entry action is accepted.
        val unsafe = controller.state.screen in listOf(
            Screen.PREPARING, Screen.CONFIRM, Screen.WAITING, Screen.UNKNOWN, Screen.LIVE_CONFIRM, Screen.LIVE_LOADING
        )
        if (unsafe) {
            // Still consumed, so the refused action is not picked up later from this intent.
            WatchActionEntry.consume(intent)
            Toast.makeText(this, "진행 중인 요청을 먼저 확인하세요.", Toast.LENGTH_SHORT).show()
        } else {
            acceptEntry(intent)
            // Refreshing leads to a fresh render, and a STATUS render then starts the entry
            // action.
            if (entryAction != null) controller.refresh()
        }
    }

    private fun acceptEntry(intent: Intent) {
        entryAction = WatchActionEntry.consume(intent)
        // Example: an entry accepted at 100000 ms stays valid until 130000 ms.
        entryDeadline = SystemClock.elapsedRealtime() + 30_000
    }

    override fun onStart() {
        super.onStart()
        controller.start()
    }

    override fun onResume() {
        super.onResume()
        controller.foreground()
    }

    override fun onPause() {
        controller.background()
        super.onPause()
    }

    override fun onStop() {
        controller.stop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        controller.save(outState)
        super.onSaveInstanceState(outState)
    }
}
