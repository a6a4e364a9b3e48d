package kr.daldezo.volt

class NotificationInbox(private val port: Port) {
    interface Port {
        fun state(): SecureSettings.State
        fun checkpoint(scope: String): NotificationInboxPolicy.Checkpoint
        fun fetch(state: SecureSettings.State, after: String): Map<String, Any?>?
        fun post(tag: String, event: NotificationInboxPolicy.Event): Boolean
        fun save(
            scope: String,
            checkpoint: NotificationInboxPolicy.Checkpoint
        ): Boolean
    }

    fun sync() {
        val initial = port.state()
        val scope = NotificationInboxPolicy.scope(initial) ?: return
        var checkpoint = port.checkpoint(scope)
        // At most two pages per sync; later pages wait for the next call.
        repeat(NotificationInboxPolicy.MAX_PAGES) {
            val raw = port.fetch(initial, checkpoint.cursor) ?: return
            if (NotificationInboxPolicy.scope(port.state()) != scope || Thread.currentThread().isInterrupted) return
            val page = NotificationInboxPolicy.parse(raw, checkpoint.cursor) ?: return
            val seen = checkpoint.seen.toMutableList()
            page.events.forEach { event ->
                if (NotificationInboxPolicy.scope(port.state()) != scope || Thread.currentThread().isInterrupted) return
                // Sequences compare as BigInteger, so numeric strings of any length order by
                // value.
                if (event.sequence.toBigInteger() > checkpoint.cursor.toBigInteger()) {
                    val readThrough = event.sequence.toBigInteger() <= page.readThrough.toBigInteger()
                    // Events that were already seen or are at or below readThrough are recorded
                    // without posting; a failed post returns before saving, so that event is retried.
                    if (event.id !in seen && !readThrough &&
                        !port.post(NotificationInboxPolicy.tag(scope, event.id), event)
                    ) return
                    // Remove-then-add moves a repeated id to the end, so takeLast keeps the 200
                    // most recent.
                    seen.remove(event.id); seen.add(event.id)
                    // The cursor stays at the page's start until the page is done, so a later
                    // event sharing this sequence is still posted, now or on retry.
                    checkpoint = checkpoint.copy(seen = seen.takeLast(NotificationInboxPolicy.MAX_SEEN))
                    if (!port.save(scope, checkpoint)) return
                }
            }
            if (NotificationInboxPolicy.scope(port.state()) != scope) return
            checkpoint = checkpoint.copy(cursor = page.next)
            if (!port.save(scope, checkpoint) || !page.hasMore) return
        }
    }
}
