/*
 * Link to phones: start registers callbacks for messages, changes and readiness, while phones and
 * send report back through callbacks.
 */
package kr.daldezo.volt.watch

import kr.daldezo.volt.wear.WearProtocol

interface WatchLink {
    fun start(
        message: (String, String, ByteArray) -> Unit,
        changed: () -> Unit,
        ready: (Boolean) -> Unit
    )
    fun stop()
    fun phones(result: (List<Phone>?) -> Unit)
    fun send(node: String, request: WearProtocol.Request, failed: () -> Unit)
}
