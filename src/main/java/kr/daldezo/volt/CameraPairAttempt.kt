/*
 * Tracks one camera pairing attempt at a time: start issues a new, increasing token with its key,
 * and finish or isActive succeed only for that current token.
 */
package kr.daldezo.volt

class CameraPairAttempt {
    var activeToken: Long? = null
        private set

    var key: String? = null
        private set

    private var generation = 0L
    fun start(publicKey: String): Long {
        val token = ++generation
        activeToken = token
        key = publicKey
        return token
    }

    fun finish(token: Long): Boolean {
        if (activeToken != token) return false
        activeToken = null
        key = null
        return true
    }

    fun isActive(token: Long) =
        activeToken == token

    /**
     * Clears the attempt and returns the token that was dropped, or null when none was active.
     */
    fun cancel(): Long? {
        val token = activeToken
        generation++
        activeToken = null
        key = null
        return token
    }
}
