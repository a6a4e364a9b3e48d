/*
 * Hosts one WebView page, loaded from the app's bundled assets under a fixed https origin, and
 * links it to a VoltJavascriptBridge. The bridge passes page requests (file save, keep-screen-on,
 * vehicle link, notification delivery, camera pairing, parking photo) into this activity's
 * methods, which answer through bridge.respond with a JSON string holding a status and data. Any
 * request that needs a system screen or permission is parked in a pending slot for its kind. The
 * matching activity-result callback then takes the slot, clears it and finishes the request, and a
 * second request of the same kind while the slot is full is refused with a busy error. onResume
 * starts a 15-second notification sync that onPause stops, and onDestroy detaches the message
 * channel and destroys the WebView.
 */
package kr.daldezo.volt

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    private companion object {
        /**
         * WebViewAssetLoader's default domain is this host, so URLs on it are served from the APK.
         * The same string is the only origin allowed to post to the VoltNative channel.
         */
        const val APP_ORIGIN = "https://appassets.androidplatform.net"
    }

    /**
     * Holds a vehicle-link request while permissions are asked for. publicKey, baseUrl and session
     * are filled only when the action is "camera_pair". They are read from settings at request
     * time so the later retry uses those values.
     */
    private data class PendingVehicleAction(
        val id: String,
        val action: String,
        val vin: String,
        val publicKey: String = "",
        val baseUrl: String = "",
        val session: String = "",
    )

    /**
     * Keeps the file content in memory until the user has chosen where to write it.
     */
    private data class PendingSave(
        val id: String,
        val bytes: ByteArray,
    )

    private data class PendingParkingPhoto(
        val id: String,
        val binding: ParkingPhotoBinding,
    )

    /**
     * vin and binding are checked against the current settings once permission is settled, so a
     * login or vehicle change in between is caught.
     */
    private data class PendingNotificationAction(
        val id: String,
        val vin: String,
        val binding: String,
    )

    private lateinit var webView: WebView
    private lateinit var bridge: VoltJavascriptBridge
    private var pendingVehicleLink: PendingVehicleAction? = null
    /**
     * Identity token for one back press in flight. Each press gets a fresh Any(), so a late
     * JavaScript result can be told apart by reference.
     */
    private var pendingBack: Any? = null
    private var pendingSave: PendingSave? = null
    private var pendingParkingPhoto: PendingParkingPhoto? = null
    private var pendingNotification: PendingNotificationAction? = null
    /**
     * Created in onResume and shut down in onPause, so it exists only while the activity is
     * resumed.
     */
    private var notificationSync: ScheduledExecutorService? = null
    /**
     * Records whether the listener was registered, so onDestroy removes it only in that case.
     */
    private var nativeMessageListenerAdded = false
    /**
     * True only between onResume and onPause. handleBack ignores presses, and drops JavaScript
     * results, while it is false.
     */
    private var resumed = false

    /**
     * The granted-map result is ignored. completeVehicleLinkPermissions checks the permissions
     * again itself.
     */
    private val vehiclePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { completeVehicleLinkPermissions(fromSettings = false) }

    /**
     * App settings return no useful result. fromSettings=true ends the Android 11 retry and
     * selects the background-location error.
     */
    private val vehicleSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            completeVehicleLinkPermissions(fromSettings = true)
        }
    /**
     * The boolean result is ignored. completeNotificationDelivery reads the permission and the
     * system notification switch itself.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            completeNotificationDelivery()
        }

    /**
     * The slot is taken and cleared before anything else, so it is free again whatever the
     * outcome. A result that arrives with nothing pending is dropped.
     */
    private val documentSaveLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingSave
            pendingSave = null
            if (action == null) return@registerForActivityResult
            val target = result.data?.data
            // Only RESULT_OK with a chosen Uri writes the bytes. Backing out, or a missing Uri,
            // answers save_cancelled.
            if (result.resultCode == RESULT_OK && target != null) {
                bridge.finishSave(action.id, target, action.bytes)
            } else {
                bridge.respond(
                    action.id,
                    errorResponse("save_cancelled", "\ud30c\uc77c \uc800\uc7a5\uc774 \ucde8\uc18c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."),
                )
            }
        }

    /**
     * GetContent gives null when the user leaves the picker without choosing, and that case is
     * reported as a cancel.
     */
    private val parkingPhotoLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { selected ->
            val action = pendingParkingPhoto
            pendingParkingPhoto = null
            if (action == null) return@registerForActivityResult
            if (selected == null) {
                bridge.cancelParkingPhoto(action.id)
            } else {
                bridge.finishParkingPhoto(action.id, action.binding, selected)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The widget action extra is removed from the launching intent, and onNewIntent does the
        // same for later intents.
        intent.removeExtra(WidgetAction.EXTRA_ACTION)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Form data, file and content URLs, mixed content, popup windows and cookies are all
        // turned off for the page.
        webView.settings.saveFormData = false
        webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.setSupportMultipleWindows(false)
        // Appends to the default user agent string rather than replacing it.
        webView.settings.userAgentString += " VOLT/0.18 (kr.daldezo.volt)"
        CookieManager.getInstance().setAcceptCookie(false)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        // Serves the bundled assets under the app origin.
        webView.webViewClient = object : WebViewClient() {
            // The loader returns null for paths it does not map, and WebView then loads those URLs
            // normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)
        }

        // The bridge gets one callback per native feature. The lambda adds or clears
        // FLAG_KEEP_SCREEN_ON on this window.
        bridge = VoltJavascriptBridge(
            this,
            webView,
            ::saveDocument,
            { enabled ->
                if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            },
            ::requestVehicleLink,
            ::requestNotificationDelivery,
            ::requestCameraPair,
            ::requestParkingPhoto,
        )
        // Without this feature no listener is installed, so the page has no VoltNative channel and
        // only the Toast is shown.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The origin set limits injection to APP_ORIGIN. Each message is then also checked by
            // NativeMessagePolicy with its main-frame flag, and messages with null data are
            // dropped.
            WebViewCompat.addWebMessageListener(
                webView,
                "VoltNative",
                setOf(APP_ORIGIN),
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (NativeMessagePolicy.isTrustedOrigin(sourceOrigin.toString(), isMainFrame)) {
                    message.data?.let(bridge::receiveMessage)
                }
            }
            nativeMessageListenerAdded = true
        } else {
            Toast.makeText(
                this,
                "\ubcf4\uc548\uc744 \uc704\ud574 Android System WebView\ub97c \uc5c5\ub370\uc774\ud2b8\ud574\uc57c \ucc28\ub7c9 \uc5f0\uacb0 \uae30\ub2a5\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
                Toast.LENGTH_LONG,
            ).show()
        }

        val content = FrameLayout(this).apply {
            // This colour shows in the padded areas around the WebView.
            setBackgroundColor(Color.rgb(17, 19, 21))
            // Pads the frame so the WebView stays inside the system bars and display cutout.
            setOnApplyWindowInsetsListener { v, insets ->
                val safe = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val systemAndCutout = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    Rect(
                        systemAndCutout.left,
                        systemAndCutout.top,
                        systemAndCutout.right,
                        systemAndCutout.bottom,
                    )
                } else {
                    val cutout = insets.displayCutout
                    @Suppress("DEPRECATION")
                    Rect(
                        maxOf(
                            insets.systemWindowInsetLeft,
                            cutout?.safeInsetLeft ?: 0,
                        ),
                        maxOf(
                            insets.systemWindowInsetTop,
                            cutout?.safeInsetTop ?: 0,
                        ),
                        maxOf(
                            insets.systemWindowInsetRight,
                            cutout?.safeInsetRight ?: 0,
                        ),
                        maxOf(
                            insets.systemWindowInsetBottom,
                            cutout?.safeInsetBottom ?: 0,
                        ),
                    )
                }
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                // The insets are returned unconsumed.
                insets
            }
        }
        content.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        setContentView(content)
        // The callback is always enabled, so every back press goes to handleBack instead of the
        // default finish.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = handleBack()
            },
        )
        // Asks for insets now so the padding is applied at first layout.
        content.requestApplyInsets()

        webView.loadUrl("$APP_ORIGIN/assets/www/index.html")
        // Settings are read once. Stored observations are cleared when recording is not allowed,
        // and the link service is restarted for the saved VIN only if it may resume and the radio
        // permissions are held.
        val saved = SecureSettings(this).read()
        if (!VehicleLinkPolicy.mayRecord(saved)) {
            VehicleLinkService.clearObservations(this)
        }
        if (VehicleLinkPolicy.mayResume(saved) && hasVehicleLinkPermissions()) {
            VehicleLinkService.command(this, "start", saved.vehicleLinkVin)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // A new executor is made on each resume. Delay 0 runs a sync at once, and fixed delay
        // means the next run starts 15 seconds after the previous one ends, so a slow sync pushes
        // later runs back.
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.scheduleWithFixedDelay(
            { VehicleNotificationSync.sync(applicationContext) },
            0,
            15,
            TimeUnit.SECONDS,
        )
        notificationSync = executor
    }

    override fun onPause() {
        resumed = false
        // shutdownNow interrupts a running sync. Setting the field to null lets the next onResume
        // create a fresh executor.
        notificationSync?.shutdownNow()
        notificationSync = null
        // Clearing the token makes any in-flight JavaScript result no longer match, so it is
        // ignored.
        pendingBack = null
        super.onPause()
    }

    private fun handleBack() {
        // A press is dropped while another is waiting for the page, so repeated presses cause only
        // one evaluation.
        if (!resumed || isFinishing || isDestroyed || pendingBack != null) return
        val token = Any()
        pendingBack = token
        // The expression is true only if the page defines voltHandleBack and it returns exactly
        // true. The callback receives the JSON text of the result.
        webView.evaluateJavascript(
            "typeof window.voltHandleBack === 'function' && window.voltHandleBack() === true",
        ) { consumed ->
            if (pendingBack !== token || !resumed || isFinishing || isDestroyed) return@evaluateJavascript
            pendingBack = null
            // Only the literal "false" backgrounds the task, and any other string leaves the
            // activity as it is. moveTaskToBack keeps the activity and WebView alive instead of
            // finishing them.
            if (consumed == "false") moveTaskToBack(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent before its widget extra is removed.
        setIntent(intent)
        intent.removeExtra(WidgetAction.EXTRA_ACTION)
    }

    /**
     * pendingVehicleLink is shared with camera pairing, so either request blocks the other while
     * permissions are pending.
     */
    private fun requestVehicleLink(id: String, action: String, vin: String) {
        if (pendingVehicleLink != null) {
            bridge.respond(
                id,
                errorResponse(
                    "vehicle_link_busy",
                    "\ucc28\ub7c9 \uc9c1\uc811 \uc5f0\uacb0 \uc694\uccad\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694.",
                ),
            )
            return
        }
        if (hasVehicleLinkPermissions()) {
            startVehicleLink(id, action, vin)
        } else {
            // Parked only when permissions are missing. completeVehicleLinkPermissions resumes it
            // after the dialog or settings screen.
            pendingVehicleLink = PendingVehicleAction(id, action, vin)
            requestVehicleLinkPermissions()
        }
    }

    /**
     * Disabling always succeeds at once with status 200. Enabling answers later, through
     * completeNotificationDelivery, with 202 or an error.
     */
    private fun requestNotificationDelivery(
        id: String,
        enabled: Boolean,
        vin: String,
        binding: String,
    ) {
        if (!enabled) {
            // A permission result that arrives after this finds no pending action and returns
            // without responding.
            pendingNotification = null
            VehicleNotificationService.disable(this)
            val result = JSONObject()
                .put("status", 200)
                .put("data", JSONObject().put("enabled", false))
                .toString()
            bridge.respond(id, result)
            return
        }
        if (pendingNotification != null) {
            bridge.respond(
                id,
                errorResponse(
                    "notification_delivery_busy",
                    "\uc54c\ub9bc \uad8c\ud55c \uc694\uccad\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694.",
                ),
            )
            return
        }
        // The slot is filled before either branch, because both the launcher callback and the
        // direct call read it.
        pendingNotification = PendingNotificationAction(id, vin, binding)
        // Runtime POST_NOTIFICATIONS exists only from API 33. Earlier versions go straight to
        // completion.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            completeNotificationDelivery()
        }
    }

    private fun completeNotificationDelivery() {
        val action = pendingNotification
        pendingNotification = null
        if (action == null) return
        val manager = getSystemService(NotificationManager::class.java)
        // Checked again here because the launcher's result is ignored. areNotificationsEnabled
        // also catches notifications switched off in system settings when the permission is
        // granted.
        val postPermission =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!postPermission || !manager.areNotificationsEnabled()) {
            VehicleNotificationService.disable(this)
            bridge.respond(
                action.id,
                errorResponse(
                    "notification_permission_required",
                    "\ud734\ub300\ud3f0 \uc124\uc815\uc5d0\uc11c VOLT \uc54c\ub9bc\uc744 \ud5c8\uc6a9\ud574\uc57c \ubc31\uadf8\ub77c\uc6b4\ub4dc \ucc28\ub7c9 \uc54c\ub9bc\uc744 \ubc1b\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
                ),
            )
            return
        }
        val current = SecureSettings(this).read()
        // The stored VIN and binding must still match what the page sent, and an inbox scope must
        // exist. Otherwise delivery is disabled rather than started for another account or
        // vehicle.
        if (current.selectedVin != action.vin ||
            NotificationDeliveryPolicy.binding(current) != action.binding ||
            NotificationInboxPolicy.scope(current) == null
        ) {
            VehicleNotificationService.disable(this)
            bridge.respond(
                action.id,
                errorResponse(
                    "notification_context_changed",
                    "\ub85c\uadf8\uc778 \ub610\ub294 \uc120\ud0dd \ucc28\ub7c9\uc774 \ubcc0\uacbd\ub418\uc5b4 \ubc31\uadf8\ub77c\uc6b4\ub4dc \uc54c\ub9bc\uc744 \uc2dc\uc791\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",
                ),
            )
            return
        }
        // The match is tested again inside update, so settings that changed after the read above
        // are left untouched.
        SecureSettings(this).update {
            if (
                it.selectedVin == action.vin &&
                NotificationDeliveryPolicy.binding(it) == action.binding
            ) {
                it.copy(
                    notificationDeliveryEnabled = true,
                    notificationDeliveryVin = action.vin,
                    notificationDeliveryBinding = action.binding,
                )
            } else {
                it
            }
        }
        // Starting the service can throw. Success answers 202, and failure disables delivery again
        // so settings do not stay on without a running service.
        runCatching { VehicleNotificationService.start(this) }
            .onSuccess {
                val result = JSONObject()
                    .put("status", 202)
                    .put("data", JSONObject().put("enabled", true))
                    .toString()
                bridge.respond(action.id, result)
            }
            .onFailure {
                VehicleNotificationService.disable(this)
                bridge.respond(
                    action.id,
                    errorResponse(
                        "notification_delivery_unavailable",
                        "\ubc31\uadf8\ub77c\uc6b4\ub4dc \ucc28\ub7c9 \uc54c\ub9bc\uc744 \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.",
                    ),
                )
            }
    }

    /**
     * Shares the vehicle-link busy check and slot with requestVehicleLink.
     */
    private fun requestCameraPair(
        id: String,
        action: String,
        vin: String,
        publicKey: String,
        binding: String,
    ) {
        if (pendingVehicleLink != null) {
            bridge.respond(
                id,
                errorResponse(
                    "vehicle_link_busy",
                    "\ucc28\ub7c9 \uc9c1\uc811 \uc5f0\uacb0 \uc694\uccad\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694.",
                ),
            )
            return
        }
        // Cancel skips the permission check and always goes straight to startCameraPair.
        if (action == "cancel") {
            startCameraPair(id, action, vin, publicKey, binding)
        } else if (hasVehicleLinkPermissions()) {
            startCameraPair(id, action, vin, publicKey, binding)
        } else {
            // The parked action records baseUrl and session from this moment but not the page's
            // binding. After a grant it goes through bridge.retryCameraPair instead of
            // startCameraPair.
            val current = SecureSettings(this).read()
            pendingVehicleLink = PendingVehicleAction(
                id = id,
                action = "camera_pair",
                vin = vin,
                publicKey = publicKey,
                baseUrl = current.baseUrl,
                session = current.session,
            )
            requestVehicleLinkPermissions()
        }
    }

    private fun requestParkingPhoto(id: String, binding: ParkingPhotoBinding) {
        if (pendingParkingPhoto != null) {
            bridge.respond(
                id,
                errorResponse(
                    "parking_photo_busy",
                    "\ub2e4\ub978 \uc0ac\uc9c4 \uc120\ud0dd\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694.",
                ),
            )
            return
        }
        pendingParkingPhoto = PendingParkingPhoto(id, binding)
        // launch can throw, for example when no app handles the request. The slot is then cleared
        // so later picks are not blocked.
        runCatching { parkingPhotoLauncher.launch("image/*") }
            .onFailure {
                pendingParkingPhoto = null
                bridge.respond(
                    id,
                    errorResponse(
                        "parking_photo_unavailable",
                        "\uc0ac\uc9c4 \uc120\ud0dd \uc571\uc744 \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    ),
                )
            }
    }

    private fun requestVehicleLinkPermissions() {
        // Only on API 30, and only when fine location is held but background location is not, the
        // app details settings page is opened instead of the permission dialog. Every other case
        // uses the dialog with the policy's permission list.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                this,
                "Android 11\uc5d0\uc11c\ub294 \uc704\uce58 \uad8c\ud55c\uc744 '\ud56d\uc0c1 \ud5c8\uc6a9'\uc73c\ub85c \uc124\uc815\ud574\uc57c \ubc31\uadf8\ub77c\uc6b4\ub4dc \ucc28\ub7c9 \uac80\uc0c9\uc774 \ub429\ub2c8\ub2e4.",
                Toast.LENGTH_LONG,
            ).show()
            vehicleSettingsLauncher.launch(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        } else {
            vehiclePermissionLauncher.launch(
                VehicleLinkPolicy.requestedPermissions(Build.VERSION.SDK_INT),
            )
        }
    }

    /**
     * Only radioPermissions are checked, which can differ from the list that requestedPermissions
     * asks for. An empty list counts as granted.
     */
    private fun hasVehicleLinkPermissions(): Boolean =
        VehicleLinkPolicy.radioPermissions(Build.VERSION.SDK_INT).all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun startVehicleLink(id: String, action: String, vin: String) {
        // Success answers 202 with the service snapshot for the VIN. Failure turns the vehicle
        // link off and clears its VIN in settings so it is not resumed on the next onCreate.
        runCatching { VehicleLinkService.command(this, action, vin) }
            .onSuccess {
                val result = JSONObject()
                    .put("status", 202)
                    .put("data", VehicleLinkService.snapshot(vin, false))
                    .toString()
                bridge.respond(id, result)
            }
            .onFailure {
                SecureSettings(this).update {
                    it.copy(vehicleLinkEnabled = false, vehicleLinkVin = "")
                }
                bridge.respond(
                    id,
                    errorResponse(
                        "vehicle_link_unavailable",
                        "\ucc28\ub7c9 \uc9c1\uc811 \uc5f0\uacb0 \uc11c\ube44\uc2a4\ub97c \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.",
                    ),
                )
            }
    }

    private fun completeVehicleLinkPermissions(fromSettings: Boolean) {
        // The slot is cleared before the permission check, and the Android 11 branch below puts
        // the action back.
        val action = pendingVehicleLink
        pendingVehicleLink = null
        if (action == null) return
        if (hasVehicleLinkPermissions()) {
            // Camera pairing is retried through the bridge with the stored key, URL and session.
            // Other actions start the link service.
            if (action.action == "camera_pair") {
                bridge.retryCameraPair(
                    action.id,
                    action.vin,
                    action.publicKey,
                    action.baseUrl,
                    action.session,
                )
            } else {
                startVehicleLink(action.id, action.action, action.vin)
            }
            return
        }
        // Android 11 walk-through: the first dialog grants fine location only, so this branch
        // parks the action again. requestVehicleLinkPermissions then sees fine granted and
        // background missing and opens settings, and that return comes back with
        // fromSettings=true, which cannot reach this branch.
        if (!fromSettings &&
            Build.VERSION.SDK_INT == Build.VERSION_CODES.R &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingVehicleLink = action
            requestVehicleLinkPermissions()
            return
        }
        // On final refusal the vehicle link is turned off and its VIN cleared. The error code
        // depends on whether the settings route was taken.
        SecureSettings(this).update {
            it.copy(vehicleLinkEnabled = false, vehicleLinkVin = "")
        }
        val message = if (fromSettings) {
            errorResponse(
                "background_location_required",
                "Android 11 \ubc31\uadf8\ub77c\uc6b4\ub4dc \ucc28\ub7c9 \uac80\uc0c9\uc5d0\ub294 \uc704\uce58 \uad8c\ud55c '\ud56d\uc0c1 \ud5c8\uc6a9'\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.",
            )
        } else {
            errorResponse(
                "bluetooth_permission_required",
                "\ucc28\ub7c9 \uc9c1\uc811 \uc5f0\uacb0\uc5d0\ub294 \uadfc\ucc98 \uae30\uae30 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.",
            )
        }
        bridge.respond(action.id, message)
    }

    private fun startCameraPair(
        id: String,
        action: String,
        vin: String,
        publicKey: String,
        binding: String,
    ) {
        val settings = SecureSettings(this).read()
        val currentBinding = VehicleObservationQueue.binding(settings)
        // Only "start" is checked against the current context: same selected VIN, a non-empty
        // session, and a stored binding equal to the page's. Other actions go ahead without this
        // check.
        if (action == "start" &&
            (
                settings.selectedVin != vin ||
                    settings.session.isEmpty() ||
                    currentBinding != binding
                )
        ) {
            bridge.respond(
                id,
                errorResponse(
                    "camera_pair_context_changed",
                    "\ub85c\uadf8\uc778 \ub610\ub294 \uc120\ud0dd \ucc28\ub7c9\uc774 \ubcc0\uacbd\ub418\uc5c8\uc2b5\ub2c8\ub2e4.",
                ),
            )
            return
        }
        runCatching {
            // currentBinding is passed, which for "start" has just been shown equal to the page's
            // binding.
            VehicleLinkService.cameraPair(
                this,
                action,
                vin,
                publicKey,
                currentBinding,
            )
        }
            .onSuccess {
                // "start" answers 202, and every other action answers 200. Both include the
                // pairing snapshot for the VIN.
                val result = JSONObject().put("status", if (action == "start") 202 else 200)
                    .put("data", JSONObject().put("camera_pair", VehicleLinkService.cameraPairSnapshot(vin)))
                    .toString()
                bridge.respond(id, result)
            }
            .onFailure {
                bridge.respond(
                    id,
                    errorResponse(
                        "camera_pair_unavailable",
                        "\uce74\uba54\ub77c \uc18c\uc720\uc790 \ud0a4 \ub4f1\ub85d\uc744 \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.",
                    ),
                )
            }
    }

    /**
     * One save can be open at a time. mime becomes the picker's type filter and filename its
     * suggested title.
     */
    private fun saveDocument(id: String, filename: String, mime: String, bytes: ByteArray) {
        if (pendingSave != null) {
            bridge.respond(
                id,
                errorResponse("save_busy", "\ub2e4\ub978 \ud30c\uc77c \uc800\uc7a5\uc744 \uba3c\uc800 \uc644\ub8cc\ud558\uc138\uc694."),
            )
            return
        }
        pendingSave = PendingSave(id, bytes)
        runCatching {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, filename)
            // If launching throws, the slot is cleared in onFailure so later saves are not
            // blocked.
            documentSaveLauncher.launch(intent)
        }.onFailure {
            pendingSave = null
            bridge.respond(
                id,
                errorResponse("save_unavailable", "\ud30c\uc77c \uc800\uc7a5 \uc571\uc744 \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."),
            )
        }
    }

    /**
     * Status 0 marks an error. The result has the shape
     * {"status":0,"data":{"error":code,"message":message}}, while success replies here use 200 or
     * 202.
     */
    private fun errorResponse(code: String, message: String): String =
        JSONObject()
            .put("status", 0)
            .put(
                "data",
                JSONObject()
                    .put("error", code)
                    .put("message", message),
            )
            .toString()

    override fun onDestroy() {
        // Clears the back token so a late JavaScript result is ignored. The bridge is closed
        // before the WebView it was given is destroyed.
        pendingBack = null
        pendingParkingPhoto = null
        bridge.close()
        // Removal is attempted only if the listener was added and the feature is still reported as
        // supported.
        if (
            nativeMessageListenerAdded &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.removeWebMessageListener(webView, "VoltNative")
        }
        webView.destroy()
        super.onDestroy()
    }
}
