/*
 * Loads the fleet_core native library on first use and passes string requests to its native
 * dispatch.
 */
package kr.daldezo.volt

object NativeBridge {
    init {
        System.loadLibrary("fleet_core")
    }

    external fun dispatch(request: String): String
}
