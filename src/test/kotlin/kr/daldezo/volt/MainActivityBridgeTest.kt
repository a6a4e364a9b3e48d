package kr.daldezo.volt

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.broker.Broker
import stubs.host.WebViewHost
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val broker = Broker(File("stubs/broker/vehicles.json"))
    private val vin = "5YJ3E7EB0NF000001"
    private lateinit var baseUrl: String
    private lateinit var activity: MainActivity

    @Before
    fun signedInWithAVehicle() {
        AndroidKeyStoreStandIn.install()
        broker.start()
        baseUrl = "http://127.0.0.1:${broker.port}"
        // A debug build: the broker may be http://127.0.0.1.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        SecureSettings(app).write(SecureSettings.State(baseUrl = baseUrl, session = broker.session(), selectedVin = vin))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopBroker() = broker.stop()

    @Test
    fun pageMessageListsVehiclesAndSelectsOne() {
        val vehicles = post("v1", request("GET", "/api/vehicles")).getJSONObject("data").getJSONArray("vehicles")
        val other = vehicles.getJSONObject(1).getString("vin")
        val reply = post("v2", JSONObject().put("kind", "select_vehicle").put("vin", other))
        assertEquals(other, reply.getJSONObject("data").getString("selected_vin"))
        assertEquals(other, SecureSettings(app).read().selectedVin)
    }

    @Test
    fun backPressAsksThePageAndLeavesWhenItClosesNothing() {
        activity.onBackPressedDispatcher.onBackPressed()
        WebViewHost.answer("typeof window.voltHandleBack", "false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun configureChecksTheAddressAndSettingsReportIt() {
        assertEquals("invalid_base_url", error(post("c1", JSONObject().put("kind", "configure").put("base_url", "http://10.0.0.1"))))
        val configured = post("c2", JSONObject().put("kind", "configure").put("base_url", "http://127.0.0.1:1/"))
        assertEquals("http://127.0.0.1:1", configured.getJSONObject("data").getString("base_url"))
        val settings = post("c3", JSONObject().put("kind", "settings")).getJSONObject("data")
        assertEquals("http://127.0.0.1:1", settings.getString("base_url"))
        assertFalse(settings.getBoolean("connected"))
        assertEquals("", settings.getString("selected_vin"))
    }

    @Test
    fun signInKeepsTicketAndSessionFromThePage() {
        SecureSettings(app).write(SecureSettings.State(baseUrl = baseUrl))
        val started = post("s1", request("POST", "/auth/start")).getJSONObject("data")
        assertFalse(started.has("ticket"))
        post("s2", JSONObject().put("kind", "open").put("url", started.getString("authorize_url")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        val status = post("s3", request("GET", "/auth/status")).getJSONObject("data")
        assertEquals("connected", status.getString("status"))
        assertFalse(status.has("session"))
        assertTrue(SecureSettings(app).read().session.isNotEmpty())
        assertEquals("invalid_external_url", error(post("s4", JSONObject().put("kind", "open").put("url", "https://example.com"))))
    }

    @Test
    fun tripRecordingConsentIsStoredForTheSelectedVehicle() {
        val body = JSONObject().put("vin", vin).put("enabled", true)
        post("t1", request("POST", "/api/trips/recording").put("body", body))
        val status = post("t2", request("GET", "/api/trips/status?vin=$vin")).getJSONObject("data")
        assertTrue(status.getBoolean("enabled"))
        val state = SecureSettings(app).read()
        assertTrue(state.tripRecordingKnown && state.tripRecordingEnabled)
        assertEquals(vin, state.tripRecordingVin)
    }

    @Test
    fun backgroundNotificationsPostTheBrokersEvents() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(202, post("n1", JSONObject().put("kind", "notification_delivery").put("enabled", true)).getInt("status"))
        assertTrue(SecureSettings(app).read().notificationDeliveryEnabled)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        post("n2", request("POST", "/api/execute").put("body", WidgetCommand.body(WidgetAction.HORN, vin)))
        // A second event sharing the command's sequence is posted too.
        val events = broker.vehicle(vin).events
        events += JSONObject(events.last().toString()).put("id", "$vin-shared")
        // Past the sync's 15 s spacing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)
        Robolectric.buildService(VehicleNotificationJobService::class.java).create().get().onStartJob(params)
        val notifications = app.getSystemService(NotificationManager::class.java)
        waitFor(5_000) { notifications.activeNotifications.size == 2 }
        assertEquals(listOf("원격 명령", "원격 명령"), notifications.activeNotifications.map { it.notification.extras.getString("android.title") })
    }

    @Test
    fun saveWritesThePickedDocument() {
        val target = File.createTempFile("volt", ".json")
        val payload = JSONObject().put("kind", "save").put("filename", "volt.json").put("content_type", "application/json")
            .put("data_base64", Base64.encodeToString("{}".toByteArray(), Base64.NO_WRAP))
        val reply = post("f1", payload) {
            var started: ShadowActivity.IntentForResult? = null
            waitFor(5_000) { started = shadowOf(activity).nextStartedActivityForResult; started != null }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, started!!.intent.action)
            shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        assertTrue(reply.getJSONObject("data").getBoolean("saved"))
        assertEquals("{}", target.readText())
    }

    @Test
    fun keepAwakeAndPinWidgetAnswer() {
        post("k1", JSONObject().put("kind", "keep_awake").put("enabled", true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        assertTrue(post("w1", JSONObject().put("kind", "pin_widget").put("action", "horn")).getJSONObject("data").getBoolean("pin_requested"))
        assertEquals("invalid_widget", error(post("w2", JSONObject().put("kind", "pin_widget").put("action", "doors"))))
    }

    @Test
    fun naverMapOpensNavigationAndRefusesAnEmptySearch() {
        val reply = post("m1", JSONObject().put("kind", "naver_navigate").put("latitude", 37.5).put("longitude", 127.0).put("name", "집"))
        assertEquals("play_store", reply.getJSONObject("data").getString("opened"))
        assertEquals(NaverNavigation.PLAY_URL, shadowOf(app).nextStartedActivity.dataString)
        assertEquals("invalid_map_query", error(post("m2", JSONObject().put("kind", "naver_search").put("query", " "))))
    }

    @Test
    fun disconnectSignsOutAtTheBroker() {
        val session = SecureSettings(app).read().session
        assertEquals(204, post("d1", JSONObject().put("kind", "disconnect")).getInt("status"))
        assertEquals(SecureSettings.State(baseUrl = baseUrl), SecureSettings(app).read())
        val stale = JSONObject(NativeBridge.dispatch(JSONObject().put("base_url", baseUrl).put("session", session)
            .put("method", "GET").put("path", "/api/vehicles").toString()))
        assertEquals(401, stale.getInt("status"))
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

    private fun request(method: String, path: String) =
        JSONObject().put("kind", "request").put("method", method).put("path", path)

    private fun error(reply: JSONObject) = reply.getJSONObject("data").getString("error")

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
