/*
 * Unit checks for two policies. NotificationInboxPolicy.parse checks one page of events against
 * the previous cursor and returns null when any rule is broken. VehicleLinkPolicy decides resume,
 * restore, recording consent, whether an observation is stored, freshness, and which upload
 * statuses drop a queued entry.
 */
package kr.daldezo.volt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    private fun event(sequence: String) =
        mapOf("id" to "e$sequence", "sequence" to sequence, "at" to 1L, "kind" to "command", "title" to "t", "message" to "m")

    private fun page(events: List<Any?>, next: String = "5", hasMore: Boolean = false) = mapOf(
        "events" to events, "next_cursor" to next, "read_through" to next, "has_more" to hasMore, "truncated" to false,
    )

    @Test
    fun notificationPagesFollowTheCursorRules() {
        // With previous cursor 2 and next 5, the sequences 3, 3 and 5 never go down and none
        // exceeds 5, so the page parses with the duplicate kept.
        val ok = NotificationInboxPolicy.parse(page(listOf(event("3"), event("3"), event("5"))), "2")
        assertEquals(listOf("3", "3", "5"), ok!!.events.map { it.sequence })
        // Sequences going backwards, beyond next, or not canonical decimals reject the page.
        assertNull(NotificationInboxPolicy.parse(page(listOf(event("4"), event("3"))), "2"))
        assertNull(NotificationInboxPolicy.parse(page(listOf(event("6"))), "2"))
        assertNull(NotificationInboxPolicy.parse(page(listOf(event("03"))), "2"))
        // The cursor may not move back, and has_more must bring events and move it.
        assertNull(NotificationInboxPolicy.parse(page(emptyList(), next = "1"), "2"))
        assertNull(NotificationInboxPolicy.parse(page(emptyList(), next = "2", hasMore = true), "2"))
        // All 101 events carry sequence 1, which fits the cursors, yet the page is refused, so the
        // page has a size cap below 101.
        assertNull(NotificationInboxPolicy.parse(page(List(101) { event("1") }), "0"))
    }

    @Test
    fun vehicleLinkRecordsOnlyWithCurrentConsentAndKeepsFailedUploads() {
        val linked = SecureSettings.State(
            baseUrl = "https://b", session = "s", selectedVin = "V1", vehicleLinkEnabled = true, vehicleLinkVin = "V1",
        )
        assertTrue(VehicleLinkPolicy.mayResume(linked))
        // Resuming needs the selected VIN to match the linked VIN, so switching the selection to
        // V2 blocks it.
        assertFalse(VehicleLinkPolicy.mayResume(linked.copy(selectedVin = "V2")))
        assertTrue(VehicleLinkPolicy.mayRestore("android.intent.action.BOOT_COMPLETED", linked, true))
        assertFalse(VehicleLinkPolicy.mayRestore("android.intent.action.BOOT_COMPLETED", linked, false))

        val consented = linked.copy(
            tripRecordingKnown = true, tripRecordingEnabled = true, tripRecordingVin = "V1",
            tripRecordingBinding = VehicleObservationQueue.binding(linked),
        )
        assertTrue(VehicleLinkPolicy.mayRecord(consented))
        assertFalse(VehicleLinkPolicy.mayRecord(consented.copy(session = "other")))
        assertFalse(VehicleLinkPolicy.mayRecord(consented.copy(tripRecordingEnabled = false)))

        assertTrue(VehicleLinkPolicy.shouldPersistObservation(null, null, 0, "P"))
        // Gear stays P and the readings are 4,999 ms apart, so nothing is stored. A change to D
        // only 1 ms later is stored. With no previous observation, anything is stored.
        assertFalse(VehicleLinkPolicy.shouldPersistObservation(1_000, "P", 5_999, "P"))
        assertTrue(VehicleLinkPolicy.shouldPersistObservation(1_000, "P", 1_001, "D"))
        // Argument order matters here: 20,000 then 12,000 counts as fresh, and the swapped pair
        // does not.
        assertTrue(VehicleLinkPolicy.hasFreshObservation(20_000, 12_000))
        assertFalse(VehicleLinkPolicy.hasFreshObservation(12_000, 20_000))
        // Of every status from 100 to 599, only 400, 413 and 422 discard an upload; others, such
        // as 500, keep the entry.
        assertEquals(listOf(400, 413, 422), (100..599).filter(VehicleLinkPolicy::discardUpload))
    }
}
