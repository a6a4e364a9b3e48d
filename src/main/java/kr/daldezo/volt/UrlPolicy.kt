/*
 * Checks URLs against fixed rules before the app uses them. brokerUrl cleans up a configured
 * broker address, and three predicates decide whether a link may load as a bundled asset, open
 * externally, or be embedded as the map frame. Each predicate parses with URI and turns any
 * exception into false. brokerUrl instead lets URISyntaxException and require failures reach its
 * caller.
 */
package kr.daldezo.volt

import java.net.URI

object UrlPolicy {
    // Reduces a broker URL to scheme, host and port; only HTTPS, or HTTP to loopback when allowed.
    fun brokerUrl(raw: String, allowLoopback: Boolean): String {
        val uri = URI(raw.trim())
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        require(host != null && uri.userInfo == null && uri.query == null && uri.fragment == null)
        require(uri.path.isNullOrEmpty() || uri.path == "/")
        require(scheme == "https" || (allowLoopback && scheme == "http" && host == "127.0.0.1"))
        return URI(scheme, null, host, uri.port, null, null, null).toString()
    }

    /**
     * Port -1 means no port was written. Rejecting any ".." segment stops a path that starts with
     * /assets/www/ from climbing out of that folder.
     */
    fun isAppAsset(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme.equals("https", true) &&
            uri.host.equals("appassets.androidplatform.net", true) &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.path.startsWith("/assets/www/") &&
            !uri.path.split('/').contains("..")
    }.getOrDefault(false)

    fun isAllowedExternal(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        if (uri.scheme != "https" || uri.userInfo != null) return false
        // Only a fixed set of hosts passes, and most of them only on specific paths. Any other
        // host gives false.
        when (uri.host?.lowercase()) {
            "www.tesla.com", "tesla.com" ->
                uri.path == "/_ak" || uri.path.startsWith("/_ak/")
            "auth.tesla.com" -> true
            "www.openstreetmap.org", "openstreetmap.org" ->
                uri.path == "/copyright"
            else -> false
        }
    }.getOrDefault(false)

    fun isNaverMapFrame(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme == "https" &&
            uri.host.equals("maps.volt.example", true) &&
            uri.userInfo == null &&
            uri.port == -1 &&
            uri.path == "/maps/naver-frame.html" &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)
}
