/*
 * Builds nmap deep links for search and navigation after checking their inputs. It then chooses
 * between opening the link in the map app's package and falling back to its Play Store page.
 */
package kr.daldezo.volt

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object NaverNavigation {
    const val PACKAGE = "com.nhn.android.nmap"

    const val PLAY_URL = "https://play.google.com/store/apps/details?id=$PACKAGE"

    fun searchUri(query: String): String {
        val value = query.trim()
        require(value.length in 2..100 && value.none(Char::isISOControl))
        return "nmap://search?query=${encode(value)}&appname=kr.daldezo.volt"
    }

    fun uri(latitude: Double, longitude: Double, name: String): String {
        require(latitude in -90.0..90.0)
        require(longitude in -180.0..180.0)
        // A blank name is replaced by the default label before the length and control-character
        // checks.
        val destination = name.trim().ifEmpty { "목적지" }
        require(destination.length <= 120 && destination.none(Char::isISOControl))
        return "nmap://navigation?dlat=$latitude&dlng=$longitude" +
            "&dname=${encode(destination)}&appname=kr.daldezo.volt"
    }

    data class Target(val url: String, val packageName: String?)

    /**
     * The map app's package is pinned only when it is installed; otherwise the Play Store URL is
     * returned with no package.
     */
    fun target(navigationUrl: String, installed: Boolean): Target {
        if (installed) return Target(navigationUrl, PACKAGE)
        return Target(PLAY_URL, null)
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into '+', so "Seoul Station" becomes
     * Seoul%20Station here; a literal '+' was already encoded as %2B.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
