// Start harness, shared part: main() runs a JUnit4 class under Robolectric (so it gets the tests'
// global config), which reads action lines from the file named as the first argument or from
// standard input, runs each and prints what the app shows after it.
package start

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.vehicle.Car
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

fun start(harness: Class<*>, args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("start.actions", File(it).absolutePath) }
    val result = JUnitCore().run(harness)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs each action line through [act] (verb, rest), then [show]; `wait <ms>` is common to both apps. */
fun drive(act: (String, String) -> Unit, show: () -> Unit) {
    show()
    val input = System.getProperty("start.actions")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
    for (line in input.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
        println("> $line")
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        runCatching { if (verb == "wait") waitFor(rest.toLong()) else act(verb, rest) }
            .onFailure { println("error: $it") }
        idle()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        show()
    }
}

private var toasts = 0
private val last = mutableMapOf<String, String>()

/** Prints "key: value" when value differs from what was last printed under key. */
fun shown(key: String, value: String) {
    if (last.put(key, value) != value) println("$key: $value")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets [ms] pass on the main looper's clock too, while background threads work, or stops at [done]. */
fun waitFor(ms: Long, done: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The visible texts (a field's hint when it is empty), joined by " | ". */
fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }
    .map { it.text.ifEmpty { it.hint ?: "" }.toString().replace('\n', '/') }.filter { it.isNotEmpty() }.joinToString(" | ")

/** A view by number id, by R.id name in [ids], or by the first line of its text. */
fun find(root: View, key: String, ids: Class<*>): View {
    val id = key.toIntOrNull() ?: runCatching { ids.getField(key).getInt(null) }.getOrNull()
    return id?.let { root.findViewById(it) }
        ?: views(root).firstOrNull { it is TextView && it.isShown && it.text.lines().first() == key }
        ?: error("no view $key")
}

/** A car stand-in for each vehicle in [seed], by VIN, with its seeded values. */
fun seededCars(seed: File) = JSONArray(seed.readText()).let { list -> (0 until list.length()).map(list::getJSONObject) }.associate {
    it.getString("vin") to Car(it.getString("vin")).apply {
        gear = it.getString("gear"); speed = it.getDouble("speed"); battery = it.getInt("battery"); range = it.getDouble("range_miles")
        latitude = it.getDouble("latitude"); longitude = it.getDouble("longitude")
    }
}

/** Runs a started service as Android would: created, then given its start command. */
fun runService(intent: Intent) {
    Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
}
