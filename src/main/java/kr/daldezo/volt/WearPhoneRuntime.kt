/*
 * Keeps one process-wide WearPhoneController, created on the first request, plus a revision
 * counter and a shared live read. contextChanged bumps the revision, clears the live read and
 * invalidates the controller's preparations.
 */
package kr.daldezo.volt

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import kr.daldezo.volt.wear.WearPhoneController
import kr.daldezo.volt.wear.WearProtocol

internal object WearPhoneRuntime {
    @Volatile private var controller: WearPhoneController? = null
    private val revision = AtomicLong()
    private val liveRead = WearPhoneLiveRead()

    fun contextRevision(): Long = revision.get()

    fun contextChanged() {
        revision.incrementAndGet()
        liveRead.clear()
        controller?.invalidatePreparations()
    }

    fun handle(context: Context, nodeId: String, request: WearProtocol.Request) {
        (controller ?: synchronized(this) {
            controller ?: WearPhoneController(
                WearPhonePort(context.applicationContext, liveRead),
            ).also { controller = it }
        }).handle(nodeId, request)
    }
}
