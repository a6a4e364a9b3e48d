package kr.daldezo.volt

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * The watch installer's screen over WatchInstaller: address and pairing-code fields, the five
 * actions, and the installer's state, redrawn every 250 ms while shown. Views carry the ids below.
 */
class WatchInstallActivity : Activity() {
    private val installer by lazy { WatchInstaller.get(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() { render(); handler.postDelayed(this, 250) }
    }
    private lateinit var address: EditText
    private lateinit var code: EditText
    private lateinit var message: TextView
    private lateinit var progress: ProgressBar
    // Input error thrown by the last action, shown in place of the state until the next action
    private var error: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        address = EditText(this).apply {
            id = ADDRESS; hint = "워치 주소:포트 (예: 192.168.0.10:37000)"; setText(installer.savedAddress)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        code = EditText(this).apply { id = CODE; hint = "페어링 코드 6자리"; inputType = InputType.TYPE_CLASS_NUMBER }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { id = PROGRESS; max = 100 }
        message = TextView(this).apply { id = MESSAGE }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        column.addView(address); column.addView(code)
        listOf(PAIR to "페어링", CHECK to "설치 확인", INSTALL to "설치", CANCEL to "취소", FORGET to "페어링 정보 삭제")
            .forEach { (button, label) -> column.addView(Button(this).apply { id = button; text = label; setOnClickListener { act(button) } }) }
        column.addView(progress); column.addView(message)
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() { super.onResume(); handler.post(refresh) }

    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }

    private fun act(button: Int) {
        error = try {
            when (button) {
                PAIR -> installer.start("pair", address.text.toString(), code.text.toString())
                CHECK -> installer.start("check", address.text.toString())
                INSTALL -> installer.start("install", address.text.toString())
                CANCEL -> installer.cancel()
                else -> installer.forget()
            }
            null
        } catch (e: IllegalArgumentException) { e.message } catch (e: IllegalStateException) { e.message }
        render()
    }

    private fun render() {
        val state = installer.state
        message.text = error ?: state.message
        progress.progress = state.progress
        progress.visibility = if (state.phase == "installing") View.VISIBLE else View.GONE
        for (button in listOf(PAIR, CHECK, INSTALL, FORGET)) findViewById<View>(button).isEnabled = !state.busy
        findViewById<View>(CANCEL).isEnabled = state.busy
    }

    companion object {
        // View ids, for finding the views from a test or the start command
        const val ADDRESS = 1; const val CODE = 2; const val PAIR = 3; const val CHECK = 4
        const val INSTALL = 5; const val CANCEL = 6; const val FORGET = 7; const val PROGRESS = 8; const val MESSAGE = 9
    }
}
