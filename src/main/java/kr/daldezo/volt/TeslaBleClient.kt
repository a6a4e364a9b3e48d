/*
 * Runs one BLE session with the vehicle for a given VIN. It scans by a device name derived from
 * the VIN, connects over GATT, finds the service, negotiates MTU and enables notifications; it
 * then runs a session handshake, a key pairing request or a camera owner-key pairing, and after
 * that polls three data categories in turn. Every field is touched only on the single handler
 * thread, and each posted callback checks identity (gatt === source, scannerCallback === this) so
 * events from a torn-down scan or connection are ignored. At most one framed message is written
 * and at most one request awaits a response; any failure goes through reconnect, which resets
 * per-connection state and schedules a new scan.
 */
package kr.daldezo.volt

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Returns true only when there is neither an active scan nor a GATT connection, so an idle restart
 * never interrupts work already under way.
 */
internal fun shouldRestartTeslaScan(scanning: Boolean, connected: Boolean): Boolean =
    !scanning && !connected

/** Owns one Tesla BLE session. GATT callbacks post to the client's handler thread instead of touching state directly. */
internal class TeslaBleClient(
    context: Context,
    private val vin: String,
    private val onState: (String, String) -> Unit,
    private val onVehicle: (JSONObject) -> Unit,
    private val onCameraPair: (String, String) -> Unit = { _, _ -> },
) {
    // One framed message being written in chunks. offset advances by chunkSize only when the write
    // callback reports success, so only one chunk is ever in flight. cameraAttempt ties the write
    // to a camera pairing token so it can be dropped once that attempt ends, and done runs after
    // the last chunk is acknowledged.
    private data class Transmission(
        val bytes: ByteArray,
        val cameraAttempt: Long?,
        var offset: Int = 0,
        var chunkSize: Int = 0,
        val done: () -> Unit,
    )

    private val context = context.applicationContext
    private val thread = HandlerThread("volt-tesla-ble").apply { start() }
    private val handler = Handler(thread.looper)
    // Atomic because close is called from outside the handler thread; every posted task checks it
    // before touching state.
    private val closed = AtomicBoolean(false)
    // Reassembles notification bytes into complete messages across calls; cleanupConnection resets
    // it so a partial frame never carries over into a new connection.
    private val frames = TeslaWire.Frames()
    // Stays null until start builds it; the later protocol calls sit inside runCatching, so a
    // missing or failing protocol turns into a reconnect or an error status.
    private var protocol: TeslaBleProtocol? = null
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    private var scannerCallback: ScanCallback? = null
    private var transmission: Transmission? = null
    // The request awaiting a reply; receive drops any response whose id does not match it, and the
    // timeouts compare against it by identity.
    private var pending: TeslaBleProtocol.Request? = null
    // Becomes true only after the notification descriptor write succeeds, which is the point where
    // requests may be sent.
    private var ready = false
    private var authenticated = false
    private var reportedConnected = false
    // Survives reconnects and is cleared only once a session is accepted or is found to be already
    // authenticated.
    private var pairRequested = false
    private var cameraPairAuthorized: (() -> Boolean)? = null
    // Limits pairing to one request per connection; reset whenever notifications are re-enabled or
    // the connection is cleaned up.
    private var pairSent = false
    private var vehicleData = TeslaVehicleData()
    private val adapter by lazy { context.getSystemService(BluetoothManager::class.java).adapter }
    // Starts negative so the first idle restart is never delayed. For example, at elapsedRealtime
    // 1000 the wait is -7000 + 7000 - 1000 = -1000, so the scan starts at once.
    private var lastScanStartedAt = -MIN_SCAN_INTERVAL_MS
    // 23 is the default BLE ATT MTU, used until a larger one is negotiated.
    private var mtu = 23
    private val cameraPairAttempt = CameraPairAttempt()
    // Next due time for each poll category; 0 means due now. Category 2 is rescheduled on
    // CHARGE_POLL_MS and the others on DRIVE_POLL_MS. Insertion order (4, 7, 2) breaks ties in
    // poll.
    private val nextPoll = mutableMapOf(4 to 0L, 7 to 0L, 2 to 0L)
    // A single Runnable instance so that removeCallbacks can cancel any queued retry before a new
    // one is posted.
    private val retryScan = Runnable { scan() }

    // If the protocol already exists, only an idle scan is restarted. Otherwise the stored key is
    // loaded and the protocol built; on failure an error is reported and no retry is scheduled.
    fun start() {
        handler.post {
            if (closed.get()) return@post
            if (protocol != null) {
                restartIdleScan()
                return@post
            }
            runCatching { TeslaBleProtocol(vin, TeslaBleKeyStore.load(context, vin)) }
                .onSuccess { protocol = it; scan() }
                .onFailure { state("error", "차량 직접 연결 키를 준비하지 못했습니다.") }
        }
    }

    // Already authenticated means no pairing is needed. A ready, idle link sends the request now;
    // otherwise the flag is kept and consumed in onDescriptorWrite or receive once a connection is
    // up.
    fun pair() {
        handler.post {
            if (closed.get()) return@post
            pairRequested = true
            if (authenticated) {
                pairRequested = false
                state(
                    if (reportedConnected) "connected" else "authenticating",
                    if (reportedConnected) "읽기 전용 차량 키가 이미 등록되어 있습니다." else "차량 데이터 확인 중",
                )
                return@post
            }
            if (ready && pending == null && transmission == null) {
                sendPairingRequest()
                return@post
            }
            state("pairing", "차량을 찾은 뒤 키카드 등록을 시작합니다.")
            restartIdleScan()
        }
    }

    // Validates the key, then starts a new attempt token with the lowercased key. If a write for
    // the previous attempt is in flight, the connection is torn down and rescanned so that write
    // cannot complete for the replaced attempt.
    fun pairCamera(publicKey: String, authorized: () -> Boolean) {
        handler.post {
            if (closed.get()) return@post
            val valid = runCatching { TeslaBleProtocol.parsePublicKey(publicKey) }.isSuccess
            if (!valid) {
                cameraPair("camera_pair_invalid", "카메라 소유자 키 형식이 올바르지 않습니다.")
                return@post
            }
            val previous = cameraPairAttempt.activeToken
            val token = cameraPairAttempt.start(publicKey.lowercase(Locale.ROOT))
            cameraPairAuthorized = authorized
            if (previous != null && transmission?.cameraAttempt == previous) {
                cleanupConnection()
                handler.post { scan() }
            }
            cameraPair("camera_pairing", "차량을 찾는 중입니다. 차량에 가까이 가서 키카드를 준비하세요.")
            // The timeout acts only if finish(token) reports true for this token, so an attempt
            // that already finished, was cancelled or was replaced produces no timeout message.
            handler.postDelayed({
                if (cameraPairAttempt.finish(token)) {
                    cameraPairAuthorized = null
                    if (transmission?.cameraAttempt == token) {
                        cleanupConnection()
                        handler.post { scan() }
                    }
                    cameraPair("camera_pair_timeout", "90초 동안 차량을 찾지 못했습니다. 차량 가까이에서 다시 시도하세요.")
                }
            }, CAMERA_PAIR_MS)
            // Returns early unless the link is ready and idle; otherwise the request is sent later
            // from onDescriptorWrite or after the next response.
            sendCameraPairingRequest()
        }
    }

    // Emits the cancelled status even when no attempt was active; the connection is torn down only
    // if a write for the cancelled token is in progress.
    fun cancelCameraPair() {
        handler.post {
            val token = cameraPairAttempt.cancel()
            cameraPairAuthorized = null
            if (token != null && transmission?.cameraAttempt == token) {
                cleanupConnection()
                handler.post { scan() }
            }
            cameraPair("camera_pair_cancelled", "등록 대기를 중지했습니다. 이미 차량에 전달된 요청은 차량 화면에서 취소하세요.")
        }
    }

    // compareAndSet makes repeated calls no-ops. quitSafely runs tasks already due and discards
    // delayed ones, and those tasks check closed anyway.
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        handler.post { cleanup(); thread.quitSafely() }
    }

    // Cancels any queued retry and tears down the old connection before starting, so at most one
    // scan or connection exists at a time.
    private fun scan() {
        if (closed.get()) return
        handler.removeCallbacks(retryScan)
        cleanupConnection()
        if (!hasPermissions()) { permissionRevoked(); return }
        if (adapter?.isEnabled != true) {
            state("bluetooth_off", "Bluetooth를 켜면 차량 직접 연결을 다시 시도합니다.")
            scheduleRetry(); return
        }
        val scanner = runCatching { adapter!!.bluetoothLeScanner }.getOrNull()
        if (scanner == null) { state("error", "Bluetooth 검색을 시작할 수 없습니다."); scheduleRetry(); return }
        state("searching", "주변 차량을 찾는 중")
        // Results can arrive after the scan has stopped or been replaced; the identity check
        // ignores them, and the first valid match stops the scan and connects.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post {
                    if (scannerCallback !== this || closed.get()) return@post
                    stopScan(); connect(result)
                }
            }
            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (scannerCallback !== this) return@post
                    scannerCallback = null
                    state("error", "차량 검색을 시작하지 못했습니다.")
                    scheduleRetry()
                }
            }
        }
        scannerCallback = callback
        val filter = ScanFilter.Builder().setDeviceName(TeslaBleProtocol.advertisement(vin)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            lastScanStartedAt = SystemClock.elapsedRealtime()
            scanner.startScan(listOf(filter), settings, callback)
        } catch (_: SecurityException) { scannerCallback = null; permissionRevoked(); return }
        // If nothing matched within SCAN_MS, the same callback is still registered, so the scan is
        // stopped and another is tried after RETRY_MS.
        handler.postDelayed({
            if (scannerCallback === callback) {
                stopScan()
                state("searching", "차량이 보이지 않아 잠시 후 다시 찾습니다.")
                scheduleRetry()
            }
        }, SCAN_MS)
    }

    /** Starts a scan when idle, keeping at least MIN_SCAN_INTERVAL_MS between scan starts. */
    private fun restartIdleScan() {
        if (!shouldRestartTeslaScan(scannerCallback != null, gatt != null)) return
        // For example, with the last scan at 10 000 ms and now at 12 000 ms, wait = 10 000 + 7 000
        // - 12 000 = 3 000, so the scan is deferred by 3 s.
        val wait = lastScanStartedAt + MIN_SCAN_INTERVAL_MS - SystemClock.elapsedRealtime()
        if (wait > 0L) scheduleRetry(wait) else scan()
    }

    // Removes first, so at most one retry is ever queued.
    private fun scheduleRetry(delay: Long = RETRY_MS) { handler.removeCallbacks(retryScan); handler.postDelayed(retryScan, delay) }

    private fun stopScan() {
        // Clears the field before stopping, so any result already posted from this scan fails the
        // identity check.
        val callback = scannerCallback ?: return
        scannerCallback = null
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    // Connects directly over LE without auto-connect; the connect timeout fires only if the same
    // gatt is still current and never became ready.
    private fun connect(result: ScanResult) {
        if (!hasPermissions()) { permissionRevoked(); return }
        state("connecting", "차량에 직접 연결하는 중")
        val callback = callback()
        val nextGatt = try {
            result.device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) { permissionRevoked(); return }
        if (nextGatt == null) { reconnect("차량 연결을 시작하지 못했습니다."); return }
        gatt = nextGatt
        handler.postDelayed({ if (gatt === nextGatt && !ready) reconnect("차량 연결 시간이 초과되었습니다.") }, CONNECT_MS)
    }

    // A new callback object for each connection. Its methods run on a binder thread and only post
    // to the handler; onCharacteristicChanged hands off through changed.
    private fun callback(): BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(source: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (gatt !== source || closed.get()) return@post
                // Any failed status or any state other than connected, including a disconnect,
                // ends in a reconnect.
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    reconnect("차량 연결이 끊겨 다시 시도합니다."); return@post
                }
                if (!hasPermissions()) { permissionRevoked(); return@post }
                if (!runCatching { source.discoverServices() }.getOrDefault(false)) reconnect("차량 서비스를 확인하지 못했습니다.")
            }
        }

        override fun onServicesDiscovered(source: BluetoothGatt, status: Int) {
            handler.post {
                if (gatt !== source || closed.get()) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { reconnect("차량 서비스를 확인하지 못했습니다."); return@post }
                val service = source.getService(SERVICE_UUID)
                if (service == null) { reconnect("호환되는 Tesla BLE 서비스를 찾지 못했습니다."); return@post }
                writeCharacteristic = service.getCharacteristic(WRITE_UUID)
                readCharacteristic = service.getCharacteristic(READ_UUID)
                if (writeCharacteristic == null || readCharacteristic == null) { reconnect("차량 BLE 채널을 찾지 못했습니다."); return@post }
                // 517 is the largest ATT MTU; if the request cannot be started, notifications are
                // enabled right away with the 23-byte default, otherwise onMtuChanged continues
                // the setup.
                if (!runCatching { source.requestMtu(517) }.getOrDefault(false)) enableNotifications(source)
            }
        }

        override fun onMtuChanged(source: BluetoothGatt, negotiated: Int, status: Int) {
            // A failed negotiation falls back to 23, and the result is clamped to 23..517 before
            // the notification step.
            handler.post { if (gatt === source) { mtu = if (status == BluetoothGatt.GATT_SUCCESS) negotiated.coerceIn(23, 517) else 23; enableNotifications(source) } }
        }

        override fun onDescriptorWrite(source: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (gatt !== source || descriptor.uuid != CCCD_UUID) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { reconnect("차량 알림 채널을 열지 못했습니다."); return@post }
                // The next step is chosen by priority: a camera attempt first, then a requested
                // pairing, otherwise a normal session handshake.
                ready = true; pairSent = false
                when {
                    cameraPairAttempt.activeToken != null -> sendCameraPairingRequest()
                    pairRequested -> sendPairingRequest()
                    else -> handshake()
                }
            }
        }

        @Deprecated("API 33 callback")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The old callback's value lives on the shared characteristic object, so it is cloned
            // here on the callback thread before posting.
            characteristic.value?.clone()?.let { changed(source, characteristic, it) }
        }

        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            changed(source, characteristic, value.clone())

        override fun onCharacteristicWrite(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                if (gatt !== source || characteristic.uuid != WRITE_UUID) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { reconnect("차량으로 데이터를 보내지 못했습니다."); return@post }
                // Advances only after the vehicle acknowledges the chunk. If the write belongs to
                // a camera attempt that is no longer active, the connection is dropped and
                // rescanned instead of finishing it.
                val current = transmission ?: return@post
                if (current.cameraAttempt != null && !cameraPairAttempt.isActive(current.cameraAttempt)) {
                    cleanupConnection(); handler.post { scan() }; return@post
                }
                current.offset += current.chunkSize
                if (current.offset < current.bytes.size) writeNext() else {
                    // Cleared before done runs, because done often starts the next send, and send
                    // treats a non-null transmission as an ordering error.
                    transmission = null
                    current.done()
                }
            }
        }
    }

    private fun changed(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        handler.post {
            if (gatt !== source || characteristic.uuid != READ_UUID || closed.get()) return@post
            // feed may return zero or more complete messages; malformed framing abandons the
            // connection.
            runCatching { frames.feed(value) }
                .onSuccess { messages -> messages.forEach(::receive) }
                .onFailure { reconnect("차량 응답 형식이 올바르지 않습니다.") }
        }
    }

    // Turns on local notifications and then writes the standard client configuration descriptor;
    // completion arrives in onDescriptorWrite. Since API 33 the write returns a status code, while
    // older versions return a boolean.
    private fun enableNotifications(source: BluetoothGatt) {
        val characteristic = readCharacteristic ?: run { reconnect("차량 알림 채널이 없습니다."); return }
        if (!hasPermissions()) { permissionRevoked(); return }
        if (!runCatching { source.setCharacteristicNotification(characteristic, true) }.getOrDefault(false)) {
            reconnect("차량 알림을 활성화하지 못했습니다."); return
        }
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: run { reconnect("차량 알림 설정을 찾지 못했습니다."); return }
        val started = try {
            if (Build.VERSION.SDK_INT >= 33) source.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; @Suppress("DEPRECATION") source.writeDescriptor(descriptor) }
        } catch (_: SecurityException) { permissionRevoked(); return }
        if (!started) reconnect("차량 알림 설정을 전송하지 못했습니다.")
    }

    // pending is set before sending so the reply can be matched. The 10 s response timeout starts
    // only after the last chunk is written, and fires only if this same request is still pending.
    private fun handshake() {
        if (!ready || pending != null || transmission != null || closed.get()) return
        val request = runCatching { protocol!!.handshake() }.getOrElse { reconnect("보안 세션을 시작하지 못했습니다."); return }
        pending = request
        state("authenticating", "차량 보안 세션을 확인하는 중")
        send(request.bytes) { handler.postDelayed({ if (pending !== request) return@postDelayed; reconnect("차량 응답 시간이 초과되었습니다.") }, RESPONSE_MS) }
    }

    // The pairing message gets no pending reply. After PAIR_HANDSHAKE_MS a handshake runs, and
    // while pairRequested holds, a rejected session in receive schedules another handshake every 3
    // s until one is accepted.
    private fun sendPairingRequest() {
        if (!ready || pending != null || transmission != null || pairSent || closed.get()) return
        pairSent = true
        state("pairing", "키카드를 센터 콘솔에 대고 차량 화면에서 등록을 확인하세요.")
        val message = runCatching { protocol!!.pairingRequest() }.getOrElse {
            reconnect("읽기 전용 차량 키 요청을 만들지 못했습니다."); return
        }
        send(message) {
            handler.postDelayed({ if (ready && pending == null && transmission == null && !closed.get()) handshake() }, PAIR_HANDSHAKE_MS)
        }
    }

    private fun sendCameraPairingRequest() {
        val token = cameraPairAttempt.activeToken ?: return
        val key = cameraPairAttempt.key ?: return
        if (!ready || pending != null || transmission != null || closed.get()) return
        // The authorization callback is checked just before each send; a false or missing result
        // ends the attempt with a context-changed status.
        if (cameraPairAuthorized?.invoke() != true) {
            cameraPairAttempt.finish(token)
            cameraPairAuthorized = null
            cameraPair("camera_pair_context_changed", "로그인 또는 선택 차량이 변경되어 등록을 중지했습니다.")
            return
        }
        val message = runCatching { protocol!!.ownerPairingRequest(key) }.getOrElse {
            cameraPairAttempt.finish(token)
            cameraPairAuthorized = null
            cameraPair("camera_pair_invalid", "카메라 소유자 키 형식이 올바르지 않습니다.")
            return
        }
        cameraPair("camera_pairing", "키카드를 센터 콘솔에 대고 차량 화면에서 소유자 키 등록을 확인하세요.")
        send(message, token) {
            // The sent status is emitted only if this token was still active. Work then continues
            // with any newer camera attempt, else with a handshake after 3 s if no session is up,
            // else with polling.
            if (cameraPairAttempt.finish(token)) {
                cameraPairAuthorized = null
                cameraPair("camera_pair_sent", "등록 요청을 보냈습니다. 키카드 태그와 차량 화면 승인을 완료한 뒤 카메라 테스트를 실행하세요.")
            }
            if (cameraPairAttempt.activeToken != null) sendCameraPairingRequest()
            else if (!authenticated) handler.postDelayed({ handshake() }, PAIR_HANDSHAKE_MS)
            else poll()
        }
    }

    private fun receive(bytes: ByteArray) {
        val active = pending ?: return
        val response = runCatching { TeslaWire.parse(bytes) }.getOrNull() ?: return
        // Only a response whose last field numbered 50 equals the pending request's uuid is
        // handled; unparsable or unmatched messages are dropped without a reconnect.
        if (!response.lastOrNull { it.number == 50 }?.bytes.contentEquals(active.uuid)) return
        if (active.category == 0) {
            val accepted = runCatching { protocol!!.acceptSession(response, active, SystemClock.elapsedRealtime()) }.getOrElse {
                reconnect("차량 보안 응답을 인증하지 못했습니다."); return
            }
            pending = null
            // Rejected session: with a pairing requested and not yet sent this connection, the
            // request goes out now. Otherwise pairing is reported as required, and a requested
            // pairing keeps retrying the handshake.
            if (!accepted) {
                authenticated = false
                if (pairRequested && !pairSent) sendPairingRequest()
                else {
                    state("pairing_required", "읽기 전용 차량 키 등록이 필요합니다. 등록 버튼을 누르세요.")
                    if (pairRequested) handler.postDelayed({ handshake() }, PAIR_HANDSHAKE_MS)
                }
                return
            }
            authenticated = true; pairRequested = false; reportedConnected = false
            state("authenticating", "보안 세션 인증됨, 차량 데이터 확인 중")
            // Every category becomes due at once, so polling restarts in insertion order: 4, then
            // 7, then 2.
            nextPoll.keys.forEach { nextPoll[it] = 0L }
            if (cameraPairAttempt.activeToken != null) sendCameraPairingRequest() else poll()
            return
        }
        val json = runCatching { protocol!!.response(response, active) }.getOrElse {
            reconnect("암호화된 차량 데이터를 확인하지 못했습니다."); return
        }
        pending = null
        val now = SystemClock.elapsedRealtime()
        // update may return null, and then nothing is shown; the first non-null result also emits
        // the connected status, once per session.
        val display = vehicleData.update(active.category, json, now)
        if (display != null) {
            if (!reportedConnected) {
                reportedConnected = true
                state("connected", "차량과 읽기 전용으로 직접 연결됨")
            }
            onVehicle(display)
        }
        // For example, a category 2 reply at 100 000 ms is next due at 130 000, while category 4
        // or 7 is due at 101 500.
        nextPoll[active.category] = now + if (active.category == 2) CHARGE_POLL_MS else DRIVE_POLL_MS
        if (cameraPairAttempt.activeToken != null) sendCameraPairingRequest() else poll()
    }

    private fun poll() {
        if (!authenticated || pending != null || transmission != null || closed.get()) return
        val now = SystemClock.elapsedRealtime()
        // minByOrNull keeps the first minimum, so ties go to the earliest inserted category.
        val category = nextPoll.minByOrNull { it.value }?.key ?: return
        val due = nextPoll.getValue(category)
        // Not yet due: poll again after the remaining time, capped at DRIVE_POLL_MS; the guard at
        // the top drops extra wake-ups while a request is outstanding.
        if (due > now) { handler.postDelayed({ poll() }, (due - now).coerceAtMost(DRIVE_POLL_MS)); return }
        val request = runCatching { protocol!!.read(category, now) }.getOrElse {
            reconnect("차량 보안 세션을 갱신합니다."); return
        }
        pending = request
        send(request.bytes) { handler.postDelayed({ if (pending === request) reconnect("차량 응답 시간이 초과되었습니다.") }, RESPONSE_MS) }
    }

    // Only one framed message may be in flight; the 10 s timeout covers the whole transmission,
    // not each chunk.
    private fun send(message: ByteArray, cameraAttempt: Long? = null, done: () -> Unit) {
        if (transmission != null) { reconnect("차량 전송 순서가 올바르지 않습니다."); return }
        val current = Transmission(TeslaWire.frame(message), cameraAttempt, done = done)
        transmission = current
        writeNext()
        handler.postDelayed({ if (transmission === current) reconnect("차량 데이터 전송 시간이 초과되었습니다.") }, RESPONSE_MS)
    }

    private fun writeNext() {
        val current = transmission ?: return
        val source = gatt ?: run { reconnect("차량 연결이 없습니다."); return }
        val characteristic = writeCharacteristic ?: run { reconnect("차량 전송 채널이 없습니다."); return }
        if (!hasPermissions()) { permissionRevoked(); return }
        // Each chunk is mtu - 3 bytes for the ATT header, at least 20. For example, at MTU 517 a
        // 1000-byte frame goes out as 514 then 486 bytes; at MTU 23 chunks are 20 bytes.
        val chunk = current.bytes.copyOfRange(current.offset, (current.offset + (mtu - 3).coerceAtLeast(20)).coerceAtMost(current.bytes.size))
        current.chunkSize = chunk.size
        val started = try {
            if (Build.VERSION.SDK_INT >= 33) source.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; @Suppress("DEPRECATION") characteristic.value = chunk; @Suppress("DEPRECATION") source.writeCharacteristic(characteristic) }
        } catch (_: SecurityException) { permissionRevoked(); return }
        if (!started) reconnect("차량 데이터 전송을 시작하지 못했습니다.")
    }

    // Reports the disconnect, drops all connection state and scans again after RETRY_MS; does
    // nothing once closed.
    private fun reconnect(message: String) {
        if (closed.get()) return
        state("disconnected", message)
        cleanupConnection(); scheduleRetry()
    }

    // Resets everything tied to one connection but keeps protocol, pairRequested, the camera
    // attempt and nextPoll, so these carry over to the next connection.
    private fun cleanupConnection() {
        stopScan()
        val old = gatt
        gatt = null
        runCatching { old?.disconnect() }
        runCatching { old?.close() }
        writeCharacteristic = null; readCharacteristic = null
        transmission = null; pending = null; ready = false; authenticated = false
        reportedConnected = false; vehicleData = TeslaVehicleData(); pairSent = false; mtu = 23
        frames.reset()
    }

    private fun cleanup() = cleanupConnection()

    // Ends any camera attempt and tears down the connection without scheduling a retry, so nothing
    // restarts until start or pair is called again.
    private fun permissionRevoked() {
        if (cameraPairAttempt.activeToken != null) {
            cameraPairAttempt.cancel()
            cameraPairAuthorized = null
            cameraPair("camera_pair_permission_required", "근처 기기 권한이 없어 소유자 키 등록을 중지했습니다.")
        }
        cleanupConnection()
        state("permission_required", "근처 기기 권한이 없어 차량 직접 연결을 중지했습니다.")
    }

    // API 31 and later need both nearby-device permissions; older versions need fine location for
    // BLE scanning.
    private fun hasPermissions(): Boolean = if (Build.VERSION.SDK_INT >= 31) {
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    // Suppresses callbacks after close, so no status arrives once teardown has begun.
    private fun state(name: String, message: String) {
        if (!closed.get()) onState(name, message)
    }

    private fun cameraPair(name: String, message: String) {
        if (!closed.get()) onCameraPair(name, message)
    }

    private companion object {
        val SERVICE_UUID: UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        val WRITE_UUID: UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        val READ_UUID: UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        /**
         * The standard client characteristic configuration descriptor, written in
         * enableNotifications to switch on notifications.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val SCAN_MS = 15_000L
        const val CONNECT_MS = 15_000L
        const val RESPONSE_MS = 10_000L
        const val RETRY_MS = 30_000L
        const val DRIVE_POLL_MS = 1_500L
        const val CHARGE_POLL_MS = 30_000L
        const val PAIR_HANDSHAKE_MS = 3_000L
        const val CAMERA_PAIR_MS = 90_000L
        /**
         * Minimum gap between scan starts, enforced only by restartIdleScan; scans started
         * directly by retries or teardown paths skip this check.
         */
        const val MIN_SCAN_INTERVAL_MS = 7_000L
    }
}
