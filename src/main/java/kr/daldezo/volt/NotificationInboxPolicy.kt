/*
 * Validates one page of inbox events from an untyped map and derives per-event notification tags
 * and a settings-based scope. parse uses decimal for every cursor and sequence string and compares
 * them as BigInteger. Any malformed field or bound breach makes it return null for the whole page
 * rather than a partial one.
 */
package kr.daldezo.volt

import java.math.BigInteger
import java.security.MessageDigest

object NotificationInboxPolicy {
    const val MAX_ROWS = 100
    const val MAX_PAGES = 2
    const val MAX_SEEN = 200

    data class Checkpoint(val cursor: String = "0", val seen: List<String> = emptyList())
    data class Event(
        val id: String,
        val sequence: String,
        val at: Long,
        val kind: String,
        val title: String,
        val message: String,
    )
    data class Page(
        val events: List<Event>,
        val next: String,
        val readThrough: String,
        val hasMore: Boolean,
    )

    fun decimal(value: Any?): String? {
        val text = value as? String ?: return null
        /**
         * Accepts only canonical non-negative integers of at most 80 characters, so "0" and "42"
         * pass while "007", "-1" and "" are rejected; a non-String input gives null.
         */
        return text.takeIf { it.length <= 80 && text.matches(Regex("0|[1-9][0-9]*")) }
    }

    fun scope(state: SecureSettings.State): String? {
        if (state.baseUrl.isEmpty() || state.session.isEmpty() ||
            state.selectedVin.isEmpty() || !WidgetCommand.validVin(state.selectedVin)) return null
        return VehicleObservationQueue.binding(state)
    }

    fun tag(scope: String, id: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "volt_event:$scope:$digest"
    }

    fun parse(raw: Map<String, Any?>, after: String): Page? {
        val next = decimal(raw["next_cursor"]) ?: return null
        val readThrough = decimal(raw["read_through"]) ?: return null
        val hasMore = raw["has_more"] as? Boolean ?: return null
        // The after argument must itself be a decimal string or BigInteger throws; the numeric
        // comparison treats "10" as greater than "9", unlike string order.
        if (raw["truncated"] !is Boolean || BigInteger(next) < BigInteger(after)) return null
        val rows = raw["events"] as? List<*> ?: return null
        if (rows.size > MAX_ROWS) return null
        var previous = BigInteger.ZERO
        val events = rows.map { value ->
            val row = value as? Map<*, *> ?: return null
            val id = row["id"] as? String ?: return null
            val sequence = decimal(row["sequence"]) ?: return null
            val sequenceValue = BigInteger(sequence)
            // Sequences must be positive, non-decreasing and not past next: 3,3,5 with next "5"
            // passes, while 5,4 or 6 with next "5" fails.
            if (id.isEmpty() || id.length > 256 || sequenceValue <= BigInteger.ZERO ||
                sequenceValue < previous || sequenceValue > BigInteger(next)) return null
            previous = sequenceValue
            // Only Long or Int timestamps are taken; a Double is rejected.
            val at = when (val number = row["at"]) {
                is Long -> number
                is Int -> number.toLong()
                else -> return null
            }
            val kind = (row["kind"] as? String)?.takeIf { it.isNotEmpty() && it.length <= 128 }
                ?: return null
            val title = (row["title"] as? String)?.takeIf { it.length <= 512 } ?: return null
            val message = (row["message"] as? String)?.takeIf { it.length <= 16_384 }
                ?: return null
            if (at < 0) return null
            Event(id, sequence, at, kind, title, message)
        }
        // A page that claims more but has no events or an unchanged cursor is refused.
        if (hasMore && (events.isEmpty() || next == after)) return null
        return Page(events, next, readThrough, hasMore)
    }
}
