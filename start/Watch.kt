// Start command for the watch app (start/watch): WatchActivity under Robolectric on a round
// watch display, driven by action lines; each action is one branch of the `when` in run().
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import kr.daldezo.volt.SecureSettings
import kr.daldezo.volt.VehicleLinkPolicy
import kr.daldezo.volt.VehicleLinkService
import kr.daldezo.volt.watch.FrunkComplicationService
import kr.daldezo.volt.watch.HornComplicationService
import kr.daldezo.volt.watch.R
import kr.daldezo.volt.watch.TrunkComplicationService
import kr.daldezo.volt.watch.WatchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.broker.Broker
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.wearable.DataLayer
import java.io.File
import java.time.Instant

fun main(args: Array<String>) = start(Watch::class.java, args)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Watch {
    private val complications = mapOf(
        "horn" to HornComplicationService::class.java,
        "trunk" to TrunkComplicationService::class.java,
        "frunk" to FrunkComplicationService::class.java,
    )

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers("w227dp-h227dp-round-watch-xhdpi")
        val app = RuntimeEnvironment.getApplication()
        // The phone beside the watch: signed in at a broker stand-in of its own, first car selected,
        // with a direct link to that car's stand-in (Bluetooth granted, app key paired as `pair` does).
        AndroidKeyStoreStandIn.install()
        val seed = File("stubs/broker/vehicles.json")
        val broker = Broker(seed).apply { start() }
        val car = broker.vehicle("5YJ3E7EB0NF000001")
        val bluetooth = seededCars(seed).getValue(car.vin).apply { install(app) }
        shadowOf(app).grantPermissions(*VehicleLinkPolicy.radioPermissions(Build.VERSION.SDK_INT))
        SecureSettings(app).write(
            SecureSettings.State(baseUrl = "http://127.0.0.1:${broker.port}", session = broker.session(), selectedVin = car.vin,
                vehicleLinkEnabled = true, vehicleLinkVin = car.vin),
        )
        VehicleLinkService.command(app, "pair", car.vin)
        runService(shadowOf(app).nextStartedService)
        waitFor(10_000) { linked(car.vin) != null }
        val watch = Robolectric.buildActivity(WatchActivity::class.java).setup()
        val root = watch.get().window.decorView
        drive({ verb, rest ->
            when (verb) {
                "tap", "phone" -> find(root, rest, R.id::class.java).performClick()
                // The car reports a new gear (P, R, N, D) to the broker and over Bluetooth; waits for the link's next read.
                "gear" -> {
                    car.gear = rest
                    car.updatedAt = System.currentTimeMillis()
                    bluetooth.gear = rest
                    waitFor(3_000) { linked(car.vin) == rest }
                }
                // The phone leaves or comes back into the watch's range.
                "away", "near" -> DataLayer.phoneInRange = verb == "near"
                "back" -> watch.get().onBackPressedDispatcher.onBackPressed()
                "complication" -> {
                    // As a watch face: asks for the data, shows its text and taps it.
                    val service = Robolectric.buildService(complications.getValue(rest)).create().get()
                    var data: ComplicationData? = null
                    service.onComplicationRequest(
                        ComplicationRequest(1, ComplicationType.SHORT_TEXT, false),
                        object : ComplicationDataSourceService.ComplicationRequestListener {
                            override fun onComplicationData(complicationData: ComplicationData?) { data = complicationData }
                        },
                    )
                    println("complication: ${(data as ShortTextComplicationData).text.getTextAt(app.resources, Instant.now())}")
                    data!!.tapAction!!.send()
                    idle()
                    val tap = shadowOf(app).nextStartedActivity
                    println("tap: ${tap.dataString}")
                    watch.newIntent(tap)
                }
                "screen" -> println("screen: ${texts(root)}")
                "shot" -> {
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(rest).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("saved ${File(rest).absolutePath} (${root.width}x${root.height})")
                }
                else -> error("unknown action $verb")
            }
        }) {
            shown("screen", texts(root))
            if (watch.get().isFinishing) shown("activity", "finished")
            shown("link", "${VehicleLinkService.snapshot(car.vin, false).getString("state")}, gear ${linked(car.vin)}")
        }
    }

    /** The gear in the phone link's fresh reading of the car, if it has one. */
    private fun linked(vin: String) =
        VehicleLinkService.snapshot(vin, true).optJSONObject("vehicle")?.getJSONObject("drive_state")?.getString("shift_state")
}
