/*
 * Validates messages from the web layer. envelope checks the raw size, an exact id/payload field
 * set and the id's shape, and throws IllegalArgumentException when any check fails.
 * isTrustedOrigin accepts only the bare https appassets root loaded in the main frame.
 */
package kr.daldezo.volt

import java.net.URI

object NativeMessagePolicy {
    const val MAX_ENVELOPE = 14 * 1024 * 1024

    private const val MAX_ID = 128

    data class Envelope(val id: String, val payloadJson: String)

    fun envelope(rawLength: Int, fields: Set<String>, id: Any?, payloadJson: String?): Envelope {
        require(rawLength in 1..MAX_ENVELOPE)
        require(fields == setOf("id", "payload"))
        require(id is String && id.isNotBlank() && id.length <= MAX_ID &&
            id.none { it.isISOControl() })
        require(payloadJson != null && payloadJson.length <= MAX_ENVELOPE)
        return Envelope(id, payloadJson)
    }

    fun isTrustedOrigin(raw: String, isMainFrame: Boolean): Boolean = runCatching {
        val uri = URI(raw)
        isMainFrame && uri.scheme == "https" &&
            uri.host == "appassets.androidplatform.net" &&
            uri.userInfo == null && uri.port == -1 &&
            (uri.path.isNullOrEmpty() || uri.path == "/") &&
            uri.query == null && uri.fragment == null
    }.getOrDefault(false)
}
