// Start command for the phone app (start/phone): MainActivity under Robolectric, driven by
// action lines; each action is one branch of the `when` in run().
package start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kr.daldezo.volt.MainActivity
import kr.daldezo.volt.NaverNavigation
import kr.daldezo.volt.R
import kr.daldezo.volt.WatchInstallActivity
import kr.daldezo.volt.WidgetAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import stubs.broker.Broker
import stubs.host.WebViewHost
import stubs.host.signAsBundledWatchApk
import stubs.watchadbd.WatchAdbd
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File

fun main(args: Array<String>) = start(Phone::class.java, args)

@RunWith(RobolectricTestRunner::class)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    // The launcher side of widgets is this shadow of the widget manager. It creates the widgets
    // and renders their views. Pinning support is switched on in run().
    private val host = shadowOf(AppWidgetManager.getInstance(app))
    // These are the ids of widgets made by the widget action, in creation order. After every
    // action each one is reported with its label text.
    private val widgets = mutableListOf<Int>()
    // Services the app started are queued here by the after-action block and run only by the run
    // action, in start order. A service started while run drains this queue is picked up after
    // that action, so it waits for the next run.
    private val services = ArrayDeque<Intent>()
    /** Activities started for a result and not yet answered: permission prompts and pickers. */
    private val prompts = mutableListOf<ShadowActivity.IntentForResult>()
    // This stays null until the installer action. The type and click actions dereference it with
    // !!, so installer must come before them.
    private var installer: Activity? = null
    // Page message ids come from this counter, pre-incremented, so the first page sends id "1" and
    // the second "2".
    private var pages = 0
    // This counts how many entries of WebViewHost.scripts are already printed. The after-action
    // block prints only entries past it and then moves it to the end. replied() waits for the list
    // to grow beyond it.
    private var scripts = 0
    private val seed = File("stubs/broker/vehicles.json")
    // Port 0 binds a free port, which is read back through broker.port wherever an address is
    // needed.
    private val broker = Broker(seed, 0)
    /** The watch's wireless debugging, for the watch installer; it prints its ports and pairing code. */
    private val watch = WatchAdbd()
    /** A car stand-in in Bluetooth range for each seeded vehicle, by VIN. */
    private val cars = seededCars(seed)

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        // As a debug build: lets the broker address be http://127.0.0.1.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        broker.start()
        println("broker: http://127.0.0.1:${broker.port}")
        cars.values.forEach { it.install(app) }
        // The installed phone app is signed like the bundled watch APK, as a release pair is.
        signAsBundledWatchApk(app)
        watch.start()
        // A launcher that pins widgets, and an installed Naver Map that views nmap:// addresses.
        host.setRequestPinAppWidgetSupported(true)
        installNaverMap()
        // setup() carries MainActivity through create, start and resume before any action runs.
        // The permission prompts and widget manager are already set up by then.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drive({ verb, rest ->
            when (verb) {
                "page" -> {
                    val id = "${++pages}"
                    // After placeholder expansion, rest is spliced in raw as the payload, so it
                    // must be valid JSON. For example, the second page action with {"a":1} posts
                    // {"id":"2","payload":{"a":1}}.
                    WebViewHost.post("""{"id":"$id","payload":${expand(rest)}}""")
                    // The default before is scripts, the count printed after the previous action.
                    // Any new script therefore ends the wait.
                    replied()
                }
                "back" -> {
                    activity.onBackPressedDispatcher.onBackPressed()
                    // Only rest exactly "true" answers "true"; anything else, including empty,
                    // answers "false".
                    WebViewHost.answer("typeof window.voltHandleBack", if (rest == "true") "true" else "false")
                }
                "grant", "deny" -> {
                    // This takes the oldest pending permission request and removes it, so a second
                    // grant needs a second request. It throws when none is pending.
                    val asked = prompt(permissions = true)
                    val names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    // The shadow application's permission state is updated as well as the result
                    // being delivered. A later permission check then agrees with the answer.
                    if (verb == "grant") shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                    val result = if (verb == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer)
                    replied()
                }
                "pick", "cancel" -> {
                    val asked = prompt(permissions = false)
                    // For pick, rest is a path, made absolute against the working directory and
                    // sent as a file: URI with RESULT_OK. cancel sends RESULT_CANCELED with no
                    // data.
                    val picked = if (verb == "pick") Intent().setData(Uri.fromFile(File(rest).absoluteFile)) else null
                    shadowOf(activity).receiveResult(asked.intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
                    replied()
                }
                "widget" -> {
                    // rest must be a WidgetAction key; an unknown key stops the run with "no
                    // widget <key>".
                    val provider = WidgetAction.fromKey(rest)?.provider(app) ?: error("no widget $rest")
                    // createWidget returns the new widget id, which is also the number the tap
                    // action takes.
                    widgets += host.createWidget(Class.forName(provider.className).asSubclass(AppWidgetProvider::class.java), R.layout.widget_control)
                }
                "tap" -> host.getViewFor(rest.toInt()).findViewById<View>(R.id.widget_root).performClick()
                "car" -> {
                    // Three space-separated parts are required, and fewer throws. The value itself
                    // cannot contain a space. For example, "VIN position 37.5,127.0" sets latitude
                    // 37.5 and longitude 127.0.
                    val (vin, name, value) = rest.split(' ')
                    val car = cars[vin] ?: error("no car $vin")
                    when (name) {
                        "gear" -> car.gear = value
                        "speed" -> car.speed = value.toDouble()
                        "position" -> value.split(',').let { car.latitude = it[0].toDouble(); car.longitude = it[1].toDouble() }
                        "battery" -> car.battery = value.toInt()
                        "range" -> car.range = value.toDouble()
                        else -> error("no car value $name")
                    }
                }
                "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                "run" -> {
                    while (services.isNotEmpty()) runService(services.removeFirst())
                    // Each pending job gets a freshly created JobService instance and one
                    // onStartJob call. The printed value is what onStartJob returned.
                    for (job in app.getSystemService(JobScheduler::class.java).allPendingJobs) {
                        val type = Class.forName(job.service.className).asSubclass(JobService::class.java)
                        // Only the id, extras and transient extras come from the job; every other
                        // argument is null, zero or false.
                        val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)
                        println("job ${job.id}: onStartJob ${Robolectric.buildService(type).create().get().onStartJob(params)}")
                    }
                }
                "installer" -> installer = Robolectric.buildActivity(WatchInstallActivity::class.java).setup().get()
                "type" -> (find(installer!!.window.decorView, rest.substringBefore(' '), R.id::class.java) as EditText)
                    .setText(expand(rest.substringAfter(' ', "")))
                "click" -> find(installer!!.window.decorView, rest, R.id::class.java).performClick()
                else -> error("unknown action $verb")
            }
        }) {
            WebViewHost.scripts.drop(scripts).forEach { println("js: ${it.first}") }
            scripts = WebViewHost.scripts.size
            // A requestCode below 0 marks a start that expects no result, so only real prompts and
            // pickers are kept for grant, deny, pick and cancel.
            prompts += generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.requestCode >= 0 }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity: ${describe(it)}") }
            // Started services are printed now but run only by the run action.
            generateSequence { shadowOf(app).nextStartedService }.forEach { services += it; println("service: ${describe(it)}") }
            app.getSystemService(JobScheduler::class.java).allPendingJobs.forEach { shown("job ${it.id}", it.service.shortClassName) }
            if (shadowOf(activity).isTaskMovedToBack) shown("task", "moved back")
            app.getSystemService(NotificationManager::class.java).activeNotifications.forEach {
                val extras = it.notification.extras
                // A null tag is dropped from the label, so a notification with no tag and id 3 is
                // labelled "notification 3".
                shown("notification ${listOfNotNull(it.tag, it.id).joinToString(" ")}", "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            // Newlines in a widget label become '/', so a two-line label "Lock" and "Done" reads
            // "Lock/Done".
            widgets.forEach { shown("widget $it", host.getViewFor(it).findViewById<TextView>(R.id.widget_label).text.toString().replace('\n', '/')) }
            installer?.let { shown("installer", texts(it.window.decorView)) }
            cars.values.forEach { shown("car ${it.vin}", "gear ${it.gear}, app keys ${it.whitelist.size}, camera key ${it.cameraKey ?: "none"}") }
        }
    }

    /** `$broker` is the broker stand-in's address, `$owner_key:<vin>` that vehicle's camera owner key. */
    private fun expand(line: String) = line.replace("\$broker", "http://127.0.0.1:${broker.port}")
        .replace("\$pairing", "127.0.0.1:${watch.pairingPort}").replace("\$connect", "127.0.0.1:${watch.connectPort}")
        .replace("\$code", watch.code)
        .replace(Regex("\\\$owner_key:(\\w+)")) { broker.vehicle(it.groupValues[1]).ownerKey }

    /** Waits for the app's next script: the answer to a page message, up to 3 s. */
    private fun replied(before: Int = scripts) = waitFor(3_000) { WebViewHost.scripts.size > before }

    // This finds the first pending prompt of the asked kind, oldest first, and removes it so each
    // is answered once. permissions = false matches any prompt other than a permission request,
    // such as a file picker.
    private fun prompt(permissions: Boolean) =
        prompts.firstOrNull { (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) == permissions }
            ?.also(prompts::remove) ?: error("no ${if (permissions) "permission" else "file"} prompt")

    private fun installNaverMap() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = NaverNavigation.PACKAGE })
        val map = ComponentName(NaverNavigation.PACKAGE, "${NaverNavigation.PACKAGE}.MapActivity")
        pm.addActivityIfNotPresent(map)
        pm.addIntentFilterForActivity(map, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("nmap")
        })
    }

    private fun describe(intent: Intent) = listOfNotNull(
        intent.action, intent.dataString, intent.`package`, intent.component?.shortClassName,
        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString(),
    ).joinToString(" ")
}
