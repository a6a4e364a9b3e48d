/*
 * Runs one pairing, presence check or APK install at a time against a Wear OS watch over ADB, and
 * publishes progress through a volatile State that callers read. start validates input and queues
 * the work on a single-thread executor, where the worker opens a WatchAdbTunnel. It then either
 * pairs through PairingConnectionCtx, or connects with AdbConnection, confirms the target is a
 * watch and hands off to install or checkInstalled. The watchdog and cancel() set the cancelled
 * flag, close the tunnel and interrupt the worker, and checkpoint() turns that into an
 * InterruptedException between steps. A persisted pending flag marks an install with no definite
 * outcome yet, so state shows unknown until a clear result resets it.
 */
package kr.daldezo.volt

import android.content.Context
import android.content.pm.PackageManager
import io.github.muntashirakon.adb.AdbConnection
import io.github.muntashirakon.adb.PairingConnectionCtx
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from get, which passes the application
 * context so every caller shares one installer and its executors.
 */
internal class WatchInstaller private constructor(private val context: Context) {
    /**
     * busy is true while the worker owns an operation, and it blocks start and forget; progress is
     * a 0–100 percentage set only while the APK is sent.
     */
    data class State(
        @param:WatchInstallPhase val phase: String,
        val message: String,
        val progress: Int = 0,
        val busy: Boolean = false,
    )

    /**
     * Holds the last confirmed address and the pending-install flag across process restarts.
     */
    private val preferences = context.getSharedPreferences("watch-install", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A separate scheduler lets the timeout fire while the executor thread is blocked on the
     * network.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val identity = WatchInstallIdentity(context)
    /**
     * Kept so cancel can interrupt the thread while it is blocked in a read.
     */
    @Volatile private var worker: Thread? = null
    @Volatile private var tunnel: WatchAdbTunnel? = null
    @Volatile private var cancelled = false
    /**
     * Set once APK bytes may have reached the watch; any failure after that is reported as unknown
     * rather than failed.
     */
    @Volatile private var installing = false

    /**
     * A pending flag left from an earlier run means that install never got a definite result.
     */
    @Volatile var state = if (preferences.getBoolean(KEY_PENDING, false)) unknown() else
        State("ready", "처음 설치할 때 워치와 페어링하세요.")
        private set

    val savedAddress get() = preferences.getString(KEY_ADDRESS, "").orEmpty()

    @Synchronized
    fun start(@WatchInstallPhase action: String, address: String, code: String = "") {
        check(!state.busy) { "진행 중인 작업을 먼저 완료하세요." }
        // Address and code are checked before state changes, so if a check throws, the caller sees
        // the exception and state stays as it was.
        val endpoint = WatchInstallPolicy.endpoint(address)
        if (action == "pair") WatchInstallPolicy.pairingCode(code)
        require(action in setOf("pair", "install", "check"))
        // Clears flags left by the previous run before the new one is queued.
        cancelled = false; installing = false
        state = State(
            action,
            if (action == "pair") "워치와 페어링 중…" else "워치에 연결 중…",
            busy = true,
        )
        executor.execute {
            worker = Thread.currentThread()
            // Cancels the whole operation if it has not finished within three minutes
            val deadline = watchdog.schedule({ cancel() }, 180L, TimeUnit.SECONDS)
            try {
                checkpoint()
                val keys = identity.load()
                // Only pairing builds the tunnel with requireAdbTls set to false.
                val requireAdbTls = action != "pair"
                // Stored in the field so cancel can close it from another thread.
                val bridge = WatchAdbTunnel(requireAdbTls).also { tunnel = it }
                checkpoint(); bridge.start(endpoint); checkpoint()
                if (action == "pair") {
                    // The pairing session goes to the local tunnel port with the code as UTF-8
                    // bytes; use closes it even if start throws.
                    PairingConnectionCtx("127.0.0.1", bridge.port, code.toByteArray(Charsets.UTF_8),
                        keys.privateKey, keys.certificate, "VOLT Watch Installer").use { it.start() }
                    checkpoint(); state = State("paired", "페어링했습니다. 워치에서 이전 화면으로 돌아가 연결 주소:포트를 입력하세요.")
                } else {
                    AdbConnection.Builder("127.0.0.1", bridge.port)
                        .setApi(30).setPrivateKey(keys.privateKey)
                        .setCertificate(keys.certificate).setDeviceName("VOLT Watch Installer").build().use { connection ->
                            if (!connection.connect(15L, TimeUnit.SECONDS, true))
                                throw IllegalStateException("워치 연결에 실패했습니다.")
                            checkpoint()
                            val characteristics = command(connection, "shell:getprop ro.build.characteristics")
                            check(WatchInstallPolicy.isWatch(characteristics)) { "연결 대상이 Wear OS 워치가 아닙니다. 워치 주소를 확인하세요." }
                            // The address is saved only after the target has proved to be a watch.
                            preferences.edit().putString(KEY_ADDRESS, endpoint.host + ":" + endpoint.port).apply()
                            if (action == "check") checkInstalled(connection) else install(connection)
                        }
                }
            } catch (e: Exception) {
                // Order matters: an install in progress or a pending one wins over cancellation,
                // so a cancel during transfer still reports unknown. check messages reach the user
                // as they stand.
                state = when {
                    installing || preferences.getBoolean(KEY_PENDING, false) -> unknown()
                    cancelled -> State("cancelled", "연결을 종료했습니다. 주소와 코드를 확인한 뒤 다시 시도하세요.")
                    e is IllegalStateException -> State("failed", e.message ?: "워치 상태를 확인하세요.")
                    else -> State("failed", "워치에 연결하지 못했습니다. 같은 Wi-Fi인지 확인하고, 주소·포트와 페어링 코드를 다시 확인하세요.")
                }
            } catch (e: LinkageError) {
                state = if (installing) unknown() else
                    State("failed", "이 휴대폰에서 설치 모듈을 불러오지 못했습니다. VOLT를 업데이트하세요.")
            } finally {
                deadline.cancel(false)
                tunnel?.close(); tunnel = null; worker = null
                // busy is cleared last, after the tunnel is closed, so a new start cannot overlap
                // this cleanup.
                state = state.copy(busy = false)
            }
        }
    }

    @Synchronized
    fun cancel() {
        // An idle call returns at once, so a late watchdog firing changes nothing.
        if (!state.busy) return
        cancelled = true
        // Closing the tunnel unblocks socket reads that an interrupt alone may not end.
        tunnel?.close()
        worker?.interrupt()
    }

    @Synchronized
    fun forget() {
        check(!state.busy) { "진행 중인 작업을 먼저 완료하세요." }
        identity.forget(); preferences.edit().remove(KEY_ADDRESS).apply()
        // A pending install stays unknown even after the pairing data is cleared.
        state = if (preferences.getBoolean(KEY_PENDING, false)) unknown() else
            State("ready", "이 휴대폰의 페어링 정보를 지웠습니다. 워치에서도 VOLT 페어링을 삭제할 수 있습니다.")
    }

    private fun install(adb: AdbConnection) {
        // A fixed cache path, deleted in the finally block whatever the outcome.
        val apk = File(context.cacheDir, "volt-watch-install.apk")
        try {
            val bundled = runCatching { context.assets.open("watch/volt-watch.apk") }.getOrElse {
                throw IllegalStateException("워치 설치 파일이 포함되지 않았습니다. 휴대폰 VOLT를 업데이트하세요.")
            }
            bundled.use { input -> apk.outputStream().use { output -> input.copyTo(output) } }
            // Accepts 1 byte up to 64 MiB (64 × 1024 × 1024 = 67,108,864).
            require(apk.length() in 1L..67_108_864L)
            val packageManager = context.packageManager
            // Signers and required features of the bundled watch APK
            val archive = packageManager.getPackageArchiveInfo(
                apk.path, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_CONFIGURATIONS,
            ) ?: throw IOException("Invalid bundled APK")
            val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // The archive must carry this app's package name and declare the watch hardware
            // feature.
            val isWatchApp = archive.packageName == context.packageName &&
                archive.reqFeatures.orEmpty().any { feature -> feature.name == "android.hardware.type.watch" }
            if (!isWatchApp) throw IllegalStateException("설치 파일이 VOLT 워치 앱이 아닙니다. 휴대폰 앱을 다시 업데이트하세요.")
            val watchSigners = (archive.signingInfo?.apkContentsSigners ?: emptyArray()).toSet()
            val trustedSigners = (installed.signingInfo?.apkContentsSigners ?: emptyArray()).toSet()
            // The signer sets must match exactly, and an empty set is rejected even when both
            // sides are empty.
            check(watchSigners.isNotEmpty() && watchSigners == trustedSigners) { "워치 설치 파일과 휴대폰 앱의 서명이 다릅니다. 같은 서명으로 만든 앱을 사용하세요." }
            checkpoint()
            // commit is synchronous and checked, so the pending flag is on disk before any byte is
            // sent.
            check(preferences.edit().putBoolean(KEY_PENDING, true).commit())
            installing = true
            state = State("installing", "워치 앱을 전송하고 있습니다…", busy = true)
            // -S gives pm the exact byte count to read from the stream.
            val response = adb.open("exec:cmd package install -r -S ${apk.length()}").use { stream ->
                val output = stream.openOutputStream()
                apk.inputStream().use { input ->
                    val buffer = ByteArray(32768)
                    var sent = 0L
                    while (true) {
                        checkpoint()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read); sent += read
                        // For a 5,000,000-byte APK with 1,000,000 sent, this shows 20%; the
                        // multiply is done in Long.
                        state = State("installing", "워치 앱 전송 중 · ${sent * 100 / apk.length()}%", (sent * 100 / apk.length()).toInt(), true)
                    }
                }
                output.flush()
                state = State("installing", "워치에서 설치를 마치는 중…", 100, true)
                // The response is read only after all bytes are flushed.
                readBounded(stream.openInputStream())
            }
            checkpoint()
            // Only an exact "Success" after trimming counts as installed.
            if (response.trim() == "Success") {
                preferences.edit().putBoolean(KEY_PENDING, false).commit()
                installing = false
                state = State("installed", "워치 앱 설치를 완료했습니다. 워치에서 VOLT를 열어 주세요. 설치가 끝났으니 워치의 무선 디버깅을 꺼도 됩니다.", 100)
            } else if (response.contains("INSTALL_FAILED_") || response.trim().startsWith("Failure")) {
                preferences.edit().putBoolean(KEY_PENDING, false).commit()
                installing = false
                state = State("failed", WatchInstallPolicy.installFailure(response))
            } else state = unknown()
        } finally { apk.delete() }
    }

    private fun checkInstalled(adb: AdbConnection) {
        // pm path prints a "package:" line for each APK of the package; empty output means the
        // package is absent.
        val response = command(adb, "shell:pm path kr.daldezo.volt"); checkpoint()
        val installed = response.lineSequence().any { it.startsWith("package:") }
        if (installed) {
            // A found package is a definite outcome, so any pending install is cleared.
            preferences.edit().putBoolean(KEY_PENDING, false).commit()
            state = State("present", "워치에 VOLT가 설치돼 있습니다. 워치에서 앱을 열어 연결을 확인하세요. 무선 디버깅은 꺼도 됩니다.")
        } else state = State("absent", "워치에 VOLT 앱이 없습니다. 아래 설치 버튼을 눌러 설치하세요.")
    }

    private fun command(adb: AdbConnection, command: String): String = adb.open(command).use { stream -> readBounded(stream.openInputStream()) }

    /**
     * Reads until end of stream, checking for cancellation before each read; with 16,000 bytes
     * held, a further 4,096-byte read throws before it is written.
     */
    private fun readBounded(input: InputStream): String {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
        while (true) { checkpoint(); val read = input.read(buffer); if (read < 0) break
            if (output.size() + read > 16384) throw IllegalStateException("워치 응답을 확인할 수 없습니다.")
            output.write(buffer, 0, read) }
        return output.toString("UTF-8")
    }

    private fun checkpoint() {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    private fun unknown() = State("unknown", "설치 결과를 확인하지 못했습니다. 워치 앱 목록을 확인하거나 ‘설치 확인’을 눌러 주세요. 자동으로 다시 설치하지 않습니다.")

    companion object {
        private const val KEY_ADDRESS = "address"
        const val KEY_PENDING = "pending"
        @Volatile private var instance: WatchInstaller? = null
        // Double-checked locking: the volatile field gives the fast path, and the synchronized
        // block keeps a second instance from being built.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: WatchInstaller(context.applicationContext).also { instance = it }
        }
    }
}
