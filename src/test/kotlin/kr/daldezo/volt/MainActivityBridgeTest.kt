package kr.daldezo.volt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import start.waitFor
import stubs.host.WebViewHost
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun signedInWithAVehicle() {
        AndroidKeyStoreStandIn.install()
        SecureSettings(app).write(
            SecureSettings.State(baseUrl = "https://broker.example", session = "s1", selectedVin = "VIN1"),
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun pageMessageReachesTheBridgeAndIsAnswered() {
        val reply = post("e1", JSONObject().put("kind", "select_vehicle").put("vin", "VIN2"))
        assertEquals("VIN2", reply.getJSONObject("data").getString("selected_vin"))
        assertEquals("VIN2", SecureSettings(app).read().selectedVin)
    }

    @Test
    fun parkingPhotoPickAnswersPngTextAndCancel() {
        val png = Uri.parse("content://photos/1")
        val text = Uri.parse("content://photos/2")
        val pngBytes = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0)
        shadowOf(app.contentResolver).registerInputStream(png, ByteArrayInputStream(pngBytes))
        shadowOf(app.contentResolver).registerInputStream(text, ByteArrayInputStream("hello".toByteArray()))

        fun pick(id: String, picked: Uri?): JSONObject = post(id, JSONObject().put("kind", "parking_photo_pick")) {
            var started: ShadowActivity.IntentForResult? = null
            waitFor(5_000) { started = shadowOf(activity).nextStartedActivityForResult; started != null }
            val code = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(started!!.intent, code, picked?.let { Intent().setData(it) })
        }
        assertTrue(
            pick("p1", png).getJSONObject("data").getString("data_url")
                .startsWith("data:image/png;base64,iVBORw0KGgo"),
        )
        assertEquals("parking_photo_invalid", pick("p2", text).getJSONObject("data").getString("error"))
        assertEquals("parking_photo_cancelled", pick("p3", null).getJSONObject("data").getString("error"))
    }

    /** Posts a page message through MainActivity's listener and returns the bridge's reply. */
    private fun post(id: String, payload: JSONObject, between: () -> Unit = {}): JSONObject {
        WebViewHost.post(JSONObject().put("id", id).put("payload", payload).toString())
        between()
        val prefix = "window.voltReceive(\"$id\","
        waitFor(5_000) { WebViewHost.scripts.any { it.first.startsWith(prefix) } }
        val script = WebViewHost.scripts.first { it.first.startsWith(prefix) }.first
        val args = JSONArray("[" + script.removePrefix("window.voltReceive(").removeSuffix(");") + "]")
        return JSONObject(args.getString(1))
    }
}
