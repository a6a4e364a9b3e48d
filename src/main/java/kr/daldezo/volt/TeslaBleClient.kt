package kr.daldezo.volt

/**
 * Only (false, false) restarts the scan; an active scan or connection suppresses it.
 */
internal fun shouldRestartTeslaScan(scanning: Boolean, connected: Boolean): Boolean =
    !scanning && !connected
