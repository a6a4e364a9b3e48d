/*
 * Tests both sides of the Wear link against a Broker seeded from stubs/broker/vehicles.json, with
 * a signed-in SecureSettings state for one VIN. The phone must answer a Status request sent over
 * the message client. The watch activity must prepare, confirm and send a horn command that the
 * broker records. Each complication service must supply data for four types, and a tap must open
 * the watch preparing its action. await polls through waitFor for up to 10 s and then asserts the
 * condition, so a timeout fails the test.
 */
package kr.daldezo.volt

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import java.io.File
import java.time.Duration
import java.util.UUID
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import kr.daldezo.volt.watch.FrunkComplicationService
import kr.daldezo.volt.watch.HornComplicationService
import kr.daldezo.volt.watch.TrunkComplicationService
import kr.daldezo.volt.watch.WatchActivity
import kr.daldezo.volt.watch.WatchController
import kr.daldezo.volt.wear.WearProtocol
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.waitFor
import stubs.broker.Broker
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.wearable.DataLayer
import kr.daldezo.volt.watch.R as WatchR

@RunWith(RobolectricTestRunner::class)
class WearTest {
    private val app = RuntimeEnvironment.getApplication()
    private val broker = Broker(File("stubs/broker/vehicles.json"))
    private val vin = "5YJ3E7EB0NF000001"

    @Before
    fun signedIn() {
        AndroidKeyStoreStandIn.install()
        broker.start()
        // The session comes from the broker itself, so the app's calls carry a session that broker
        // issued.
        val state = SecureSettings.State(baseUrl = "http://127.0.0.1:${broker.port}", session = broker.session(), selectedVin = vin)
        SecureSettings(app).write(state)
    }

    @After
    fun stopBroker() = broker.stop()

    @Test
    fun phoneAnswersStatusThroughListenerService() {
        val replies = mutableListOf<WearProtocol.Reply>()
        val messages = Wearable.getMessageClient(app)
        // Replies arrive on the response path; decodeReply's null result for an undecodable
        // message is skipped rather than added.
        messages.addListener(
            { event -> WearProtocol.decodeReply(event.path, event.data)?.let(replies::add) },
            Uri.parse("wear://*/volt/watch/v1/response"),
            MessageClient.FILTER_LITERAL,
        )
        val request = WearProtocol.Status(UUID.randomUUID())
        // Sent to the phone node under the request kind's path; a random UUID identifies this
        // Status request.
        messages.sendMessage(DataLayer.PHONE, request.kind.path, WearProtocol.encode(request))
        await { replies.isNotEmpty() }
        val reply = replies.single()
        assertEquals(WearProtocol.Code.OK, reply.code)
        assertEquals(vin, reply.snapshot?.vin)
        // The VIN and gear P are the seeded values, read back by the phone through the broker.
        assertEquals(WearProtocol.Gear.P, reply.snapshot?.gear)
    }

    @Test
    fun watchPreparesConfirmsAndShowsResult() {
        val watch = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
        await { watch.findViewById<View>(WatchR.id.action_horn)?.isEnabled == true }
        watch.findViewById<View>(WatchR.id.action_horn).performClick()
        await { watch.findViewById<View>(WatchR.id.confirm) != null }
        // A refresh during a confirmation drops its 45 s timer, so it cannot cancel the next one.
        (WatchActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(watch) as WatchController).refresh()
        await { watch.findViewById<View>(WatchR.id.action_horn)?.isEnabled == true }
        // Ten seconds pass here, then 40 s after the new confirm appears. That is 50 s in total,
        // beyond 45 s, but the second timer has run only 40 s, so the confirm must still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        watch.findViewById<View>(WatchR.id.action_horn).performClick()
        await { watch.findViewById<View>(WatchR.id.confirm) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertTrue(watch.findViewById<View>(WatchR.id.confirm) != null)
        watch.findViewById<View>(WatchR.id.confirm).performClick()
        // The refresh button showing its usual label again marks the command as finished, and no
        // error view may be present.
        await { watch.findViewById<TextView>(WatchR.id.refresh)?.text?.toString() == "차량 상태 보기" }
        assertNull(watch.findViewById(WatchR.id.error_message))
        assertTrue(broker.vehicle(vin).events.any { it.getString("kind") == "honk_horn" })
    }

    @Test
    fun complicationTapOpensWatchPreparingItsAction() {
        var data: ComplicationData? = null
        val listener = object : ComplicationDataSourceService.ComplicationRequestListener {
            override fun onComplicationData(complicationData: ComplicationData?) { data = complicationData }
        }
        for (service in listOf(HornComplicationService::class.java, FrunkComplicationService::class.java, TrunkComplicationService::class.java)) {
            for (type in listOf(ComplicationType.SHORT_TEXT, ComplicationType.LONG_TEXT, ComplicationType.MONOCHROMATIC_IMAGE, ComplicationType.SMALL_IMAGE)) {
                // Each service is built fresh and answers through the listener, which keeps only
                // the latest data; its type must match the request.
                Robolectric.buildService(service).create().get().onComplicationRequest(ComplicationRequest(1, type, false), listener)
                assertEquals(type, data?.type)
            }
        }
        // Only the last data survives, from TrunkComplicationService, so its tap must open the
        // watch on the rear trunk action.
        val tap = shadowOf(requireNotNull(data?.tapAction)).savedIntent
        val watch = Robolectric.buildActivity(WatchActivity::class.java, tap).setup().get()
        await { watch.findViewById<TextView>(WatchR.id.action_name)?.text?.toString() == WearProtocol.Action.REAR_TRUNK.title }
    }

    private fun await(done: () -> Boolean) {
        waitFor(10_000, done)
        assertTrue(done())
    }
}
