/*
 * A single flag that admits one holder: tryStart succeeds only while it is free, and finish frees
 * it unconditionally.
 */
package kr.daldezo.volt

import java.util.concurrent.atomic.AtomicBoolean

class WidgetExecutionGate {
    private val running = AtomicBoolean(false)

    fun tryStart(): Boolean = running.compareAndSet(false, true)

    fun finish() {
        running.set(false)
    }
}
