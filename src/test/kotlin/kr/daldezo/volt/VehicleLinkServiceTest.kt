/*
 * Drives VehicleLinkService under Robolectric against the stubs.vehicle Car, which is installed
 * into the app before each test with Bluetooth scan and connect permissions granted. Each test
 * writes a SecureSettings state, starts the service and runs it by hand, then polls until a
 * snapshot or a local broker shows the outcome. The cases are pairing followed by live vehicle
 * data, the observation upload queue's keep-or-drop rule per HTTP status, and camera pairing being
 * cancelled or delivered to the car. tearDown stops the service after each test.
 */
package kr.daldezo.volt

import android.Manifest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import start.runService
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.vehicle.Car

@RunWith(RobolectricTestRunner::class)
class VehicleLinkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val car = Car(VIN)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        car.install(app)
    }

    @After
    fun tearDown() = VehicleLinkService.stop(app)

    @Test
    fun startAsksForPairingThenLatestShowsTheConnectedCar() {
        settings()
        command("start")
        // With no key of the app in car.whitelist, the service reports pairing_required; the pair
        // command then adds exactly one key.
        until { VehicleLinkService.snapshot(VIN, false).getString("state") == "pairing_required" }
        command("pair")
        // The client waits 3 s after pairing before its next session request.
        until(500) { VehicleLinkService.snapshot(VIN, true).optJSONObject("vehicle")?.has("charge_state") == true }
        val latest = VehicleLinkService.snapshot(VIN, true)
        assertTrue(latest.getBoolean("connected"))
        assertEquals(1, car.whitelist.size)
        val vehicle = latest.getJSONObject("vehicle")
        assertEquals("P", vehicle.getJSONObject("drive_state").getString("shift_state"))
        assertEquals(car.latitude, vehicle.getJSONObject("drive_state").getDouble("latitude"), 0.0)
        assertEquals(80, vehicle.getJSONObject("charge_state").getInt("battery_level"))
    }

    @Test
    fun uploadKeepsAnEntryOnServerErrorAndDropsItOnAcceptOrRefusal() {
        // Answers are used in order. The 500 keeps the first entry, the 422 drops its resend, and
        // the 202 accepts the next entry.
        val answers = ConcurrentLinkedQueue(listOf(500, 422, 202))
        val sent = CopyOnWriteArrayList<String>()
        val broker = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broker.createContext("/api/trips/observations") { exchange ->
            sent += exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(answers.remove(), -1)
            exchange.close()
        }
        broker.start()
        try {
            val state = settings("http://127.0.0.1:${broker.address.port}", recording = true)
            // The app's stored key is whitelisted up front, so the service can read the car
            // without a pair command.
            car.whitelist += hex(TeslaBleProtocol(VIN, TeslaBleKeyStore.load(app, VIN)).publicKey)
            command("start")
            until { sent.size == 1 }
            // A gear change is stored at once; the round resends the kept entry, then the new one.
            car.gear = "D"
            until(500) { sent.size == 3 }
            // The second send is the same entry retried after the 500, and the third carries the
            // new gear D.
            assertEquals(sent[0], sent[1])
            assertEquals("D", JSONObject(sent[2]).getJSONObject("vehicle").getJSONObject("drive_state").getString("shift_state"))
            val queue = VehicleObservationQueue(File(app.filesDir, "vehicle_observations"))
            // The queue file under filesDir is opened directly; once the 422 and 202 are handled,
            // nothing should remain for this binding.
            until { queue.first(VehicleObservationQueue.binding(state)) == null }
        } finally {
            broker.stop(0)
        }
    }

    @Test
    fun cameraPairCancelClearsItAndStartSendsTheKeyToTheCar() {
        val state = settings()
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
        // The key is the lowercase hex of TeslaBleProtocol.publicBytes for a fresh 256-bit EC
        // public key, which is the form later compared with car.cameraKey.
        val key = hex(TeslaBleProtocol.publicBytes(generator.generateKeyPair().public as ECPublicKey))
        val binding = VehicleObservationQueue.binding(state)
        VehicleLinkService.cameraPair(app, "start", VIN, key, binding)
        assertEquals("camera_pairing", VehicleLinkService.cameraPairSnapshot(VIN).getString("state"))
        VehicleLinkService.cameraPair(app, "cancel", VIN, "", "")
        assertEquals("camera_pair_cancelled", VehicleLinkService.cameraPairSnapshot(VIN).getString("state"))
        assertFalse(SecureSettings(app).read().pendingCameraPair)

        // Starting again and then running the service must deliver the key to the car, after which
        // the pending flag is cleared again.
        VehicleLinkService.cameraPair(app, "start", VIN, key, binding)
        runStartedService()
        until { VehicleLinkService.cameraPairSnapshot(VIN).getString("state") == "camera_pair_sent" }
        assertEquals(key, car.cameraKey)
        assertFalse(SecureSettings(app).read().pendingCameraPair)
    }

    private fun settings(baseUrl: String = "https://broker.example", recording: Boolean = false): SecureSettings.State {
        // Links the VIN without trip recording. With recording set to true, consent is added whose
        // binding is derived from this linked state, which mayRecord checks.
        val linked = SecureSettings.State(baseUrl, "s1", selectedVin = VIN, vehicleLinkEnabled = true, vehicleLinkVin = VIN)
        val state = if (!recording) linked else linked.copy(
            tripRecordingKnown = true,
            tripRecordingEnabled = true,
            tripRecordingVin = VIN,
            tripRecordingBinding = VehicleObservationQueue.binding(linked),
        )
        SecureSettings(app).write(state)
        return state
    }

    private fun command(action: String) {
        // Under Robolectric, starting a service only records the intent, so it is run here
        // straight away.
        VehicleLinkService.command(app, action, VIN)
        runStartedService()
    }

    /** Runs the service as Android would for the intent the app started last. */
    private fun runStartedService() = runService(shadowOf(app).nextStartedService)

    /** Lets the client's thread work, moving the clock on by [stepMs] each round. */
    private fun until(stepMs: Long = 0, done: () -> Boolean) {
        // Runs up to 500 rounds with 10 ms of real sleep each, about 5 s in all, and each round
        // also moves the shadow clock by stepMs. A step of 500 therefore gives up to 250 s of
        // device time for the client's timers.
        repeat(500) {
            if (done()) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val VIN = "5YJ3E1EA7KF000001"
    }
}
