/*
 * Runs a native request bridge for a WebView page: each JSON request is parsed on one background
 * thread and routed by its "kind" field to a handler. Handlers read and update SecureSettings,
 * call the broker through NativeBridge.dispatch, start activities, or post one of the constructor
 * callbacks to the main thread. Every reply is a JSON string of the form {"status", "data"},
 * delivered by respond to window.voltReceive on the main thread. A handler that returns null has
 * handed the request id to a callback, and the reply comes later through respond, finishSave,
 * finishParkingPhoto, cancelParkingPhoto or retryCameraPair. Login and vehicle context captured
 * before slow or asynchronous work is checked again before its result is applied.
 */
package kr.daldezo.volt

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Each constructor callback is invoked only through main.post, so it always runs on the main
 * thread; the callbacks that take a request id use it to address their later reply.
 */
internal class VoltJavascriptBridge(
    context: Context,
    private val webView: WebView,
    private val saveDocument: (String, String, String, ByteArray) -> Unit,
    private val setKeepAwake: (Boolean) -> Unit,
    private val vehicleLinkAction: (String, String, String) -> Unit,
    private val notificationDeliveryAction: (String, Boolean, String, String) -> Unit,
    private val cameraPairAction: (String, String, String, String, String) -> Unit,
    private val parkingPhotoAction: (String, ParkingPhotoBinding) -> Unit,
) {
    private val appContext = context.applicationContext
    private val settings = SecureSettings(appContext)
    /**
     * True only for debuggable builds; it is passed to UrlPolicy.brokerUrl when a broker address
     * is configured.
     */
    private val allowLoopback = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /**
     * One worker thread, so queued requests and the finish or retry tasks run strictly one at a
     * time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counter captured into a ParkingPhotoBinding when a photo pick starts; any later bump makes
     * that pick's result be discarded.
     */
    private val photoContextRevision = AtomicLong()
    /**
     * Volatile because close sets it on the caller's thread while the worker and main threads read
     * it.
     */
    @Volatile private var closed = false

    /**
     * Entry point for a request with its page-side id; the reply, if any, always goes back through
     * respond with the same id.
     */
    fun request(id: String, payloadJson: String) {
        // Requests that change the login or the vehicle invalidate a pending parking photo pick.
        if (payloadJson.invalidatesPendingPhoto()) {
            photoContextRevision.incrementAndGet()
        }
        executor.execute {
            val response = runCatching {
                // A failed size check or JSON parse throws inside runCatching and ends as
                // native_bridge_error rather than escaping the executor.
                require(payloadJson.length <= MAX_BRIDGE_PAYLOAD)
                val payload = JSONObject(payloadJson)
                // Kinds listed here get the request id because they may reply later; every other
                // kind goes to handle, which always returns a reply string.
                when (payload.optString("kind")) {
                    "save" -> save(id, payload)
                    "keep_awake" -> keepAwake(id, payload.optBoolean("enabled"))
                    "vehicle_link" -> vehicleLink(id, payload)
                    "notification_delivery" -> notificationDelivery(id, payload)
                    "camera_pair" -> cameraPair(id, payload)
                    "parking_photo_pick" -> parkingPhoto(id)
                    else -> handle(payload)
                }
            }.getOrElse {
                // Any exception from any handler collapses to this one error; the exception's
                // detail is not sent to the page.
                error("native_bridge_error", "요청을 처리할 수 없습니다.")
            }
            // Null means the handler passed the id to a main-thread callback that will reply on
            // its own.
            if (response != null) respond(id, response)
        }
    }

    /**
     * Parses a raw message envelope and forwards its id and payload to request; if parsing throws
     * or the policy yields null, the message is dropped with no reply, since no id is known.
     */
    fun receiveMessage(raw: String) {
        val envelope = runCatching {
            require(raw.length <= NativeMessagePolicy.MAX_ENVELOPE)
            val json = JSONObject(raw)
            NativeMessagePolicy.envelope(
                raw.length,
                json.keys().asSequence().toSet(),
                json.opt("id"),
                json.optJSONObject("payload")?.toString(),
            )
        }.getOrNull() ?: return
        request(envelope.id, envelope.payloadJson)
    }

    /**
     * The flag is set first so no new reply gets posted; removeCallbacksAndMessages(null) drops
     * every pending runnable on this handler, including queued callback invocations, and
     * shutdownNow interrupts the running task and discards queued ones.
     */
    fun close() {
        closed = true
        main.removeCallbacksAndMessages(null)
        executor.shutdownNow()
    }

    /**
     * Re-runs the camera key start flow for a retry, but only while the stored broker URL, session
     * and selected VIN still equal the values the caller captured.
     */
    fun retryCameraPair(id: String, vin: String, publicKey: String, baseUrl: String, session: String) {
        executor.execute {
            val state = settings.read()
            if (state.baseUrl != baseUrl || state.session != session || state.selectedVin != vin) {
                respond(id, error("camera_pair_context_changed", "로그인 또는 선택 차량이 변경되었습니다."))
                return@execute
            }
            val payload = JSONObject()
                .put("action", "start")
                .put("vin", vin)
                .put("public_key", publicKey)
            // A null result means cameraPair already posted cameraPairAction, which replies later.
            cameraPair(id, payload)?.let { respond(id, it) }
        }
    }

    /**
     * Checks closed both before posting and inside the posted block, because close can run between
     * the two; JSONObject.quote turns both strings into quoted literals, giving
     * window.voltReceive("id","{...}").
     */
    fun respond(id: String, response: String) {
        if (closed) return
        main.post {
            if (closed) return@post
            webView.evaluateJavascript(
                "window.voltReceive(${JSONObject.quote(id)},${JSONObject.quote(response)});",
                null,
            )
        }
    }

    /**
     * Writes the bytes chosen by the host's save flow to the picked document; mode "wt" truncates
     * any existing content first.
     */
    fun finishSave(id: String, uri: Uri, bytes: ByteArray) {
        executor.execute {
            val response = runCatching {
                appContext.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                    ?: error("output unavailable")
                localResponse(200, JSONObject().put("saved", true))
            }.getOrElse {
                error("save_failed", "파일을 저장하지 못했습니다.")
            }
            respond(id, response)
        }
    }

    /**
     * The binding is checked before decoding and again after ParkingPhoto.dataUrl, because login
     * or vehicle can change while the image is read; any exception from dataUrl becomes
     * parking_photo_invalid.
     */
    fun finishParkingPhoto(id: String, binding: ParkingPhotoBinding, uri: Uri) {
        executor.execute {
            val response = if (!parkingPhotoBindingMatches(binding)) {
                error(
                    "parking_photo_context_changed",
                    "로그인 또는 선택 차량이 변경되어 사진을 사용하지 않았습니다.",
                )
            } else runCatching { ParkingPhoto.dataUrl(appContext, uri) }.fold(
                onSuccess = { dataUrl ->
                    if (parkingPhotoBindingMatches(binding)) {
                        localResponse(200, JSONObject().put("data_url", dataUrl))
                    } else {
                        error(
                            "parking_photo_context_changed",
                            "로그인 또는 선택 차량이 변경되어 사진을 사용하지 않았습니다.",
                        )
                    }
                },
                onFailure = {
                    error("parking_photo_invalid", "JPEG 또는 PNG 사진을 선택해 주세요.")
                },
            )
            respond(id, response)
        }
    }

    /**
     * Replies immediately without using the executor, so it does not wait behind queued requests.
     */
    fun cancelParkingPhoto(id: String) {
        respond(id, error("parking_photo_cancelled", "사진 선택이 취소되었습니다."))
    }

    /**
     * Handles the kinds that always reply synchronously; it reads "kind" again from the same
     * payload that request already switched on.
     */
    private fun handle(payload: JSONObject): String = when (payload.optString("kind")) {
        "watch_install" -> {
            // The activity start is posted and the 200 reply is returned at once, so the reply
            // does not depend on whether the start succeeds.
            main.post {
                appContext.startActivity(
                    Intent(appContext, WatchInstallActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
                )
            }
            localResponse(200, null)
        }
        "configure" -> configure(payload)
        "select_vehicle" -> selectVehicle(payload.optString("vin"))
        "settings" -> {
            // Reports only whether a session exists, never the session value itself.
            val state = settings.read()
            localResponse(
                200,
                JSONObject()
                    .put("base_url", state.baseUrl)
                    .put("connected", state.session.isNotEmpty())
                    .put("selected_vin", state.selectedVin),
            )
        }
        "request" -> brokerRequest(payload)
        "pin_widget" -> pinWidget(payload.optString("action"))
        "open" -> open(payload.optString("url"))
        "naver_navigate" -> naverNavigate(payload)
        "naver_search" -> naverSearch(payload.optString("query"))
        "disconnect" -> disconnect()
        else -> error("invalid_kind", "지원하지 않는 네이티브 요청입니다.")
    }

    /**
     * The key is validated before requesting a pin; if the launcher declines, the reply is a 409
     * carrying manual instructions instead of a status-0 error.
     */
    private fun pinWidget(key: String): String {
        if (WidgetAction.fromKey(key) == null) return error("invalid_widget", "지원하지 않는 위젯입니다.")
        val requested = WidgetAction.requestPin(appContext, key)
        return if (requested) {
            localResponse(200, JSONObject().put("pin_requested", true))
        } else {
            localResponse(
                409,
                JSONObject()
                    .put("error", "widget_pin_unavailable")
                    .put("message", "홈 화면을 길게 누른 뒤 위젯 → VOLT에서 추가하세요."),
            )
        }
    }

    /**
     * Validates and stores the broker URL; the return inside getOrElse leaves configure itself.
     */
    private fun configure(payload: JSONObject): String {
        val baseUrl = runCatching {
            UrlPolicy.brokerUrl(payload.getString("base_url"), allowLoopback)
        }.getOrElse {
            return error("invalid_base_url", "HTTPS 브로커 주소가 필요합니다.")
        }
        var changed = false
        // A different URL replaces the whole state with a new State holding only that URL, so
        // every other field takes the constructor's defaults; the same URL keeps the state
        // unchanged. The changed flag is set from inside the update lambda.
        val state = settings.update {
            if (it.baseUrl != baseUrl) {
                changed = true
                SecureSettings.State(baseUrl = baseUrl)
            } else {
                it
            }
        }
        if (changed) VehicleLinkService.stop(appContext)
        if (changed) VehicleNotificationService.disable(appContext)
        // Connected reflects the state after the update, so it is false after a URL change unless
        // State's default session is non-empty.
        return localResponse(
            200,
            JSONObject()
                .put("base_url", baseUrl)
                .put("connected", state.session.isNotEmpty()),
        )
    }

    /**
     * Camera key registration for the selected vehicle. status and cancel need only a login and a
     * matching VIN; start checks the key format, fetches the server's registered key, confirms it
     * matches and that login and vehicle did not change meanwhile, parses the key, enables the
     * vehicle link and posts the action.
     */
    private fun cameraPair(id: String, payload: JSONObject): String? {
        val action = payload.optString("action")
        if (action !in setOf("start", "status", "cancel")) {
            return error("invalid_camera_pair_action", "지원하지 않는 카메라 키 등록 요청입니다.")
        }
        val state = settings.read()
        if (state.baseUrl.isEmpty() || state.session.isEmpty()) {
            return error("login_required", "Tesla 로그인 후 카메라 키를 등록하세요.")
        }
        // With no "vin" in the payload, the selected VIN is used; an explicit VIN must equal the
        // selected one.
        val vin = payload.optString("vin", state.selectedVin)
        if (!WidgetCommand.validVin(vin) || vin.isEmpty() || vin != state.selectedVin) {
            return error("invalid_vehicle", "현재 선택한 차량을 확인하세요.")
        }
        if (action == "status") {
            return localResponse(
                200,
                JSONObject().put("camera_pair", VehicleLinkService.cameraPairSnapshot(vin)),
            )
        }
        if (action == "cancel") {
            main.post {
                cameraPairAction(id, action, vin, "", "")
            }
            return null
        }

        // Lowercased so that uppercase hex from the page compares equal to the server value, which
        // is lowercased too; the pattern then demands exactly 130 hex characters.
        val publicKey = payload.optString("public_key").lowercase(Locale.ROOT)
        if (!Regex("^[0-9a-f]{130}$").matches(publicKey)) {
            return error("invalid_camera_public_key", "서버 카메라 공개키를 확인하세요.")
        }

        // Synchronous broker GET of the camera settings using the session read at the start of
        // this method.
        val current = JSONObject()
            .put("base_url", state.baseUrl)
            .put("session", state.session)
            .put("method", "GET")
            .put("path", "/api/parking/camera/settings?vin=${Uri.encode(vin)}")
            .toString()
            .let(NativeBridge::dispatch)
            .let(::JSONObject)
        // Any missing level in the response collapses to an empty string, which never equals a
        // 130-character key and so takes the mismatch path.
        val registeredKey = current.optJSONObject("data")
            ?.optJSONObject("camera")
            ?.optString("owner_public_key")
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        // Re-read after the network call, since login or vehicle may have changed while it ran.
        val latest = settings.read()
        if (current.optInt("status") !in 200..299 ||
            registeredKey != publicKey ||
            latest.baseUrl != state.baseUrl ||
            latest.session != state.session ||
            latest.selectedVin != vin
        ) {
            return error(
                "camera_public_key_mismatch",
                "현재 로그인과 차량의 카메라 공개키를 다시 불러오세요.",
            )
        }
        runCatching { TeslaBleProtocol.parsePublicKey(publicKey) }.getOrElse {
            return error("invalid_camera_public_key", "서버 카메라 공개키를 확인하세요.")
        }
        // Conditional so that a login or vehicle change between the checks is not overwritten with
        // an enabled link.
        settings.update {
            if (it.baseUrl == state.baseUrl && it.session == state.session && it.selectedVin == vin) {
                it.copy(vehicleLinkEnabled = true, vehicleLinkVin = vin)
            } else {
                it
            }
        }
        // Read back to confirm the flag really landed for this VIN and session before posting.
        val bound = settings.read()
        if (!bound.vehicleLinkEnabled ||
            bound.vehicleLinkVin != vin ||
            bound.session != state.session
        ) {
            return error("camera_pair_context_changed", "로그인 또는 선택 차량이 변경되었습니다.")
        }

        // The binding is derived from the state captured at the start, matching the session the
        // key was checked against.
        val binding = VehicleObservationQueue.binding(state)
        main.post {
            cameraPairAction(id, action, vin, publicKey, binding)
        }
        return null
    }

    /**
     * Requires a login and a VIN that ParkingPhotoPolicy accepts, then snapshots them with the
     * current revision; the host later answers with finishParkingPhoto or cancelParkingPhoto using
     * the same id.
     */
    private fun parkingPhoto(id: String): String? {
        val state = settings.read()
        if (state.baseUrl.isEmpty() || state.session.isEmpty()) {
            return error("login_required", "Tesla 로그인 후 주차 사진을 선택하세요.")
        }
        if (!ParkingPhotoPolicy.validVin(state.selectedVin)) {
            return error("invalid_vehicle", "현재 선택한 차량을 확인하세요.")
        }
        val binding = ParkingPhotoBinding(
            baseUrl = state.baseUrl,
            session = state.session,
            vin = state.selectedVin,
            revision = photoContextRevision.get(),
        )
        main.post { parkingPhotoAction(id, binding) }
        return null
    }

    /**
     * Example: a pick captured revision 3; a select_vehicle request bumps it to 4, so the photo is
     * rejected even if the same VIN ends up selected again. The stored URL, session and VIN must
     * also still match, with a non-empty session.
     */
    private fun parkingPhotoBindingMatches(binding: ParkingPhotoBinding): Boolean {
        val state = settings.read()
        return photoContextRevision.get() == binding.revision &&
            state.baseUrl == binding.baseUrl &&
            state.session == binding.session &&
            state.selectedVin == binding.vin &&
            state.session.isNotEmpty() &&
            ParkingPhotoPolicy.validVin(state.selectedVin)
    }

    /**
     * Returns false for oversized or unparsable payloads; configure, select_vehicle, disconnect
     * and requests to the two auth paths count as context changes.
     */
    private fun String.invalidatesPendingPhoto(): Boolean {
        val payload = runCatching {
            require(length <= MAX_BRIDGE_PAYLOAD)
            JSONObject(this)
        }.getOrNull() ?: return false
        return when (payload.optString("kind")) {
            "configure", "select_vehicle", "disconnect" -> true
            "request" -> payload.optString("path") in
                setOf("/auth/start", "/auth/status")
            else -> false
        }
    }

    /**
     * Selecting the already selected VIN changes nothing and stops nothing. Any other VIN clears
     * the trip recording consent; a vehicle link enabled for a different VIN is also disabled and
     * the link service stopped.
     */
    private fun selectVehicle(vin: String): String {
        if (!WidgetCommand.validVin(vin)) {
            return error("invalid_vehicle", "차량 정보를 확인하세요.")
        }
        var stopped = false
        var changed = false
        settings.update {
            // Leaves only the update lambda, keeping the stored state as it is.
            if (it.selectedVin == vin) return@update it
            changed = true
            if (it.vehicleLinkEnabled && it.vehicleLinkVin != vin) {
                stopped = true
                it.copy(
                    selectedVin = vin,
                    vehicleLinkEnabled = false,
                    vehicleLinkVin = "",
                    tripRecordingKnown = false,
                    tripRecordingEnabled = false,
                    tripRecordingVin = "",
                    tripRecordingBinding = "",
                )
            } else {
                // Reached when no link is enabled or the link already belongs to the new VIN, so
                // the link fields are kept.
                it.copy(
                    selectedVin = vin,
                    tripRecordingKnown = false,
                    tripRecordingEnabled = false,
                    tripRecordingVin = "",
                    tripRecordingBinding = "",
                )
            }
        }
        // Observations are cleared on every change of vehicle, before any stop of the link
        // service.
        if (changed) VehicleLinkService.clearObservations(appContext)
        if (stopped) VehicleLinkService.stop(appContext)
        if (changed) VehicleNotificationService.disable(appContext)
        return localResponse(200, JSONObject().put("selected_vin", vin))
    }

    /**
     * Disabling needs no login and posts the selected VIN with an empty binding; enabling requires
     * a login and a selected VIN that is both valid and non-empty, and passes a binding computed
     * from the state read here.
     */
    private fun notificationDelivery(id: String, payload: JSONObject): String? {
        val enabled = payload.optBoolean("enabled")
        val state = settings.read()
        if (!enabled) {
            main.post { notificationDeliveryAction(id, false, state.selectedVin, "") }
            return null
        }
        if (state.baseUrl.isEmpty() || state.session.isEmpty()) {
            return error("login_required", "Tesla 로그인 후 백그라운드 알림을 켜세요.")
        }
        if (!WidgetCommand.validVin(state.selectedVin) || state.selectedVin.isEmpty()) {
            return error("invalid_vehicle", "현재 선택한 차량을 확인하세요.")
        }
        main.post {
            notificationDeliveryAction(id, true, state.selectedVin, NotificationDeliveryPolicy.binding(state))
        }
        return null
    }

    /**
     * status and latest only read a snapshot, the boolean asking for the latest data; stop works
     * even when logged out. start and pair need a login and the selected VIN, and the link is
     * marked enabled in settings before the action is posted.
     */
    private fun vehicleLink(id: String, payload: JSONObject): String? {
        val action = payload.optString("action")
        if (action !in setOf("status", "latest", "start", "stop", "pair")) {
            return error("invalid_vehicle_link_action", "지원하지 않는 차량 직접 연결 요청입니다.")
        }
        val state = settings.read()
        if (action == "status" || action == "latest") {
            return localResponse(200, VehicleLinkService.snapshot(state.selectedVin, action == "latest"))
        }
        if (action == "stop") {
            settings.update { it.copy(vehicleLinkEnabled = false, vehicleLinkVin = "") }
            VehicleLinkService.stop(appContext)
            return localResponse(200, VehicleLinkService.snapshot(state.selectedVin, false))
        }
        if (state.baseUrl.isEmpty() || state.session.isEmpty()) {
            return error("login_required", "Tesla 로그인 후 차량 직접 연결을 시작하세요.")
        }
        val vin = payload.optString("vin", state.selectedVin)
        if (!WidgetCommand.validVin(vin) || vin.isEmpty() || vin != state.selectedVin) {
            return error("invalid_vehicle", "현재 선택한 차량을 확인하세요.")
        }
        settings.update { it.copy(vehicleLinkEnabled = true, vehicleLinkVin = vin) }
        main.post { vehicleLinkAction(id, action, vin) }
        return null
    }

    /**
     * Only URLs that UrlPolicy allows are opened; if startActivity throws, the exception reaches
     * request and becomes native_bridge_error.
     */
    private fun open(url: String): String {
        if (!UrlPolicy.isAllowedExternal(url)) {
            return error("invalid_external_url", "허용되지 않은 외부 주소입니다.")
        }
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return localResponse(200, null)
    }

    /**
     * Latitude and longitude must be JSON numbers; a string such as "37.5" fails coordinate, and
     * that failure, like any from NaverNavigation.uri, becomes invalid_destination.
     */
    private fun naverNavigate(payload: JSONObject): String {
        val destination = runCatching {
            NaverNavigation.uri(
                coordinate(payload, "latitude"),
                coordinate(payload, "longitude"),
                payload.optString("name", ""),
            )
        }.getOrElse {
            return error("invalid_destination", "목적지 좌표를 확인하세요.")
        }
        return openNaver(destination)
    }

    /**
     * opt returns null for a missing key, which also fails the Number check.
     */
    private fun coordinate(payload: JSONObject, name: String): Double {
        val value = payload.opt(name)
        require(value is Number)
        return value.toDouble()
    }

    private fun naverSearch(query: String): String {
        val destination = runCatching { NaverNavigation.searchUri(query) }.getOrElse {
            return error("invalid_map_query", "검색어를 2~100자로 입력하세요.")
        }
        return openNaver(destination)
    }

    /**
     * A copy of the intent pinned to the map app's package is used only to test whether that app
     * resolves; NaverNavigation.target then picks the URL and package actually launched, and the
     * reply labels the outcome "naver" or "play_store" from that test.
     */
    private fun openNaver(url: String): String {
        val naver = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(NaverNavigation.PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val installed = appContext.packageManager.resolveActivity(naver, 0) != null
        val target = NaverNavigation.target(url, installed)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target.url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        target.packageName?.let(intent::setPackage)
        return runCatching {
            appContext.startActivity(intent)
            localResponse(200, JSONObject().put("opened", if (installed) "naver" else "play_store"))
        }.getOrElse {
            error("navigation_unavailable", "네이버지도를 열 수 없습니다.")
        }
    }

    /**
     * Validates the request, then hands it to the host's saveDocument, which leads to finishSave
     * later with the same id.
     */
    private fun save(id: String, payload: JSONObject): String? {
        val contentType = payload.optString("content_type")
        // The pattern allows one type/subtype pair of word characters, dots, pluses and hyphens,
        // so "text/csv" passes and "text/csv; charset=utf-8" fails.
        require(contentType matches MIME)
        // Every character other than a letter, digit, space, dot, underscore or hyphen becomes an
        // underscore, so "a/b:c.csv" becomes "a_b_c.csv"; the result is cut to 96 characters and
        // falls back to "volt-export" when empty.
        val filename = payload.optString("filename")
            .map {
                if (it.isLetterOrDigit() || it in " ._-") it else '_'
            }
            .joinToString("")
            .take(MAX_FILENAME)
            .ifEmpty { "volt-export" }
        val encoded = payload.getString("data_base64")
        // The encoded length is bounded before decoding, and the decoded size again after it; any
        // failure here throws and ends as native_bridge_error.
        require(encoded.length <= MAX_BASE64_LENGTH)
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        require(bytes.size <= MAX_FILE_SIZE)
        main.post { saveDocument(id, filename, contentType, bytes) }
        return null
    }

    /**
     * Replies from the main thread after the callback has run, and returns null so that request
     * does not reply a second time.
     */
    private fun keepAwake(id: String, enabled: Boolean): String? {
        main.post {
            setKeepAwake(enabled)
            respond(id, localResponse(200, JSONObject().put("enabled", enabled)))
        }
        return null
    }

    /**
     * Sends a page request through the broker, choosing the credential by path, and keeps the
     * returned ticket or session in native settings instead of passing it to the page.
     */
    private fun brokerRequest(payload: JSONObject): String {
        val path = payload.optString("path")
        // A privacy revision is read only for trip status queries; -1 marks every other path.
        val readRevision = if (
            path.startsWith("/api/trips/status?")
        ) {
            VehicleLinkService.privacyRevision()
        } else {
            -1L
        }
        val state = settings.read()
        val readRevisionStillCurrent = readRevision == VehicleLinkService.privacyRevision()
        // The snapshot is kept only if the revision did not move during the settings read;
        // otherwise -2 is passed, and -2 is what non-status paths get as well.
        val consentRevision = if (readRevisionStillCurrent) readRevision else -2L
        val consentBinding = if (readRevision >= 0L) {
            // Bind the read slot to the login that requested it, not to the later response.
            VehicleObservationQueue.binding(state)
        } else {
            ""
        }
        if (state.baseUrl.isEmpty()) return error("not_configured", "브로커 주소를 먼저 설정하세요.")
        // /auth/status sends the stored ticket, the listed public paths send no credential, and
        // every other path sends the session.
        val credential = when (path) {
            "/auth/status" -> state.ticket
            "/auth/start", "/catalog", "/health", "/setup", "/setup/credentials" -> ""
            else -> state.session
        }
        if (path == "/auth/status" && credential.isEmpty()) {
            return error("missing_ticket", "로그인을 다시 시작하세요.")
        }
        val bridgeRequest = JSONObject()
            .put("base_url", state.baseUrl)
            .put("session", credential)
            .put("method", payload.optString("method"))
            .put("path", path).apply {
                // The body is forwarded only when it is present and not JSON null.
                if (payload.has("body") && !payload.isNull("body")) {
                    put("body", payload.get("body"))
                }
            }
        val response = JSONObject(NativeBridge.dispatch(bridgeRequest.toString()))
        val data = response.optJSONObject("data")
        // A 401 for a rejected session wipes login, ticket, vehicle link, trip recording and
        // camera pair state and stops both services; the broker's response still goes back to the
        // page.
        if (response.optInt("status") == 401 &&
            data?.optString("error") in setOf("invalid_session", "refresh_rejected")
        ) {
            settings.update {
                it.copy(
                    session = "",
                    ticket = "",
                    vehicleLinkEnabled = false,
                    vehicleLinkVin = "",
                    tripRecordingKnown = false,
                    tripRecordingEnabled = false,
                    tripRecordingVin = "",
                    tripRecordingBinding = "",
                    pendingCameraPair = false,
                    cameraPairKey = "",
                    cameraPairBinding = "",
                )
            }
            VehicleLinkService.stop(appContext)
            VehicleNotificationService.disable(appContext)
        }
        if (response.optInt("status") in 200..299 && data != null) {
            when {
                // Starting a login stores the new ticket and drops any old session and its
                // dependent state; the ticket is then removed from the data the page receives.
                path == "/auth/start" && data.has("ticket") -> {
                    settings.update {
                        it.copy(
                            ticket = data.getString("ticket"),
                            session = "",
                            vehicleLinkEnabled = false,
                            vehicleLinkVin = "",
                            tripRecordingKnown = false,
                            tripRecordingEnabled = false,
                            tripRecordingVin = "",
                            tripRecordingBinding = "",
                            pendingCameraPair = false,
                            cameraPairKey = "",
                            cameraPairBinding = "",
                        )
                    }
                    VehicleLinkService.stop(appContext)
                    VehicleNotificationService.disable(appContext)
                    data.remove("ticket")
                }
                // Completing a login stores the session, clears the ticket and the trip recording
                // consent, clears observations and hides the session from the page.
                path == "/auth/status" && data.optString("status") == "connected" && data.has("session") -> {
                    settings.update {
                        it.copy(
                            session = data.getString("session"),
                            ticket = "",
                            tripRecordingKnown = false,
                            tripRecordingEnabled = false,
                            tripRecordingVin = "",
                            tripRecordingBinding = "",
                        )
                    }
                    VehicleLinkService.clearObservations(appContext)
                    data.remove("session")
                }
            }
            // Runs for every 2xx response with data; it returns early for paths other than the two
            // trip paths.
            updateTripRecordingConsent(
                path,
                payload,
                data,
                consentRevision,
                consentBinding,
            )
        }
        return response.toString()
    }

    /**
     * Records trip recording consent from a status query, with the VIN in its query string, or
     * from a recording update, with the VIN in the request body; it needs an "enabled" field in
     * the data and a valid, non-empty VIN.
     */
    private fun updateTripRecordingConsent(
        path: String,
        payload: JSONObject,
        data: JSONObject,
        expectedRevision: Long,
        expectedBinding: String,
    ) {
        val isStatus = path.startsWith("/api/trips/status?")
        val isUpdate = path == "/api/trips/recording"
        if ((!isStatus && !isUpdate) || !data.has("enabled")) return
        val targetVin = if (isUpdate) {
            payload.optJSONObject("body")?.optString("vin").orEmpty()
        } else {
            Uri.parse(path).getQueryParameter("vin").orEmpty()
        }
        if (!WidgetCommand.validVin(targetVin) || targetVin.isEmpty()) return
        val enabled = data.optBoolean("enabled")
        // For status replies the check runs before any write and again inside the update against
        // the latest stored state.
        if (isStatus &&
            !VehicleLinkPolicy.mayApplyRecordingStatus(
                expectedRevision,
                VehicleLinkService.privacyRevision(),
                expectedBinding,
                settings.read(),
            )
        ) {
            return
        }
        // Writes consent only while that VIN is still selected and a session exists; the binding
        // comes from the state being updated.
        fun applyConsent() {
            settings.update {
                // Status responses only apply while the privacy revision and login binding still match.
                if (it.selectedVin != targetVin ||
                    it.session.isEmpty() ||
                    (
                        isStatus &&
                            !VehicleLinkPolicy.mayApplyRecordingStatus(
                                expectedRevision,
                                VehicleLinkService.privacyRevision(),
                                expectedBinding,
                                it,
                            )
                        )
                ) {
                    return@update it
                }
                it.copy(
                    tripRecordingKnown = true,
                    tripRecordingEnabled = enabled,
                    tripRecordingVin = targetVin,
                    tripRecordingBinding = VehicleObservationQueue.binding(it),
                )
            }
        }
        applyConsent()
        if (isUpdate) {
            // Advance the privacy revision, then apply the consent again on top of it.
            VehicleLinkService.advancePrivacyRevision(appContext, !enabled)
            applyConsent()
        }
        // A status reply reporting recording off clears observations only if the revision and
        // binding still match at that point.
        if (isStatus && !enabled) {
            val latest = settings.read()
            if (VehicleLinkPolicy.mayApplyRecordingStatus(
                    expectedRevision,
                    VehicleLinkService.privacyRevision(),
                    expectedBinding,
                    latest,
                )
            ) {
                VehicleLinkService.clearObservations(appContext)
            }
        }
    }

    /**
     * Notifications are disabled first, whatever the outcome. With no login a local 204 stands in
     * for the logout call; state is wiped to just the broker URL on 2xx or a 401 with
     * invalid_session or refresh_rejected. Example: a 500 returns with the session kept, while a
     * 401 invalid_session wipes it.
     */
    private fun disconnect(): String {
        val state = settings.read()
        VehicleNotificationService.disable(appContext)
        val result = if (state.baseUrl.isNotEmpty() && state.session.isNotEmpty()) {
            NativeBridge.dispatch(
                JSONObject()
                    .put("base_url", state.baseUrl)
                    .put("session", state.session)
                    .put("method", "POST")
                    .put("path", "/logout")
                    .toString(),
            )
        } else {
            localResponse(204, null)
        }
        val parsed = JSONObject(result)
        if (parsed.optInt("status") !in 200..299 &&
            (
                parsed.optInt("status") != 401 ||
                    parsed.optJSONObject("data")?.optString("error") !in
                    setOf("invalid_session", "refresh_rejected")
                )
        ) {
            return result
        }
        settings.update { SecureSettings.State(baseUrl = it.baseUrl) }
        VehicleLinkService.stop(appContext)
        VehicleNotificationService.disable(appContext)
        return result
    }

    /**
     * Builds the shared reply shape; a null data becomes JSON null rather than a missing key.
     */
    private fun localResponse(status: Int, data: JSONObject?) =
        JSONObject().put("status", status).put("data", data ?: JSONObject.NULL).toString()

    /**
     * Status 0 is not an HTTP status, so the page can tell these local errors apart from broker
     * replies.
     */
    private fun error(code: String, message: String) = localResponse(
        0,
        JSONObject().put("error", code).put("message", message),
    )

    private companion object {
        // 13,981,016 equals 4 × ceil(10,485,760 / 3), the padded Base64 length of MAX_FILE_SIZE
        // bytes, so a maximal file passes both save checks; MAX_BRIDGE_PAYLOAD is 4,096 characters
        // larger.
        const val MAX_BRIDGE_PAYLOAD = 13_985_112
        const val MAX_BASE64_LENGTH = 13_981_016
        const val MAX_FILE_SIZE = 10 * 1024 * 1024
        const val MAX_FILENAME = 96
        val MIME = Regex("^[\\w.+-]+/[\\w.+-]+$")
    }
}
