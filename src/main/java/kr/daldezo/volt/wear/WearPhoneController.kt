/*
 * Answers requests from watch nodes about the phone's current vehicle context, and sends every
 * reply through Port.send. Status and live-status requests read a snapshot and confirm it still
 * names the current binding and VIN. A command takes two steps: Prepare issues a token that is
 * valid for 45 seconds, and Command redeems it, runs the action once and records the outcome, so
 * later Result or repeated Command requests get the same answer. One lock guards three maps
 * (pending preparations, command records and live reads), and handle prunes stale entries before
 * dispatching; inside the lock the only Port calls are nowMs and newCommandId.
 */
package kr.daldezo.volt.wear

import java.util.UUID

class WearPhoneController(private val port: Port) {
    /**
     * Equality covers revision as well, so a context with the same binding and VIN but a different
     * revision fails matchesCurrent.
     */
    data class Context(val binding: String, val vin: String, val revision: Long = 0)
    data class Outcome(val code: WearProtocol.Code, val phase: WearProtocol.Phase)

    sealed interface ContextRead {
        data class Ready(val context: Context) : ContextRead
        data class Failed(val code: WearProtocol.Code) : ContextRead
    }

    sealed interface SnapshotRead {
        data class Ready(val snapshot: WearProtocol.Snapshot) : SnapshotRead
        data class Failed(val code: WearProtocol.Code) : SnapshotRead
    }

    interface Port {
        fun nowMs(): Long
        fun newCommandId(): UUID
        fun currentContext(): ContextRead
        fun snapshot(context: Context): SnapshotRead
        fun liveSnapshot(context: Context, wake: Boolean): SnapshotRead
        fun execute(context: Context, action: WearProtocol.Action): Outcome
        fun send(nodeId: String, reply: WearProtocol.Reply): Boolean
    }

    /**
     * Stored under its token, not its request id; requestId and node let a repeated Prepare find
     * the same entry again.
     */
    private data class Pending(
        val requestId: UUID, val node: String, val context: Context,
        val action: WearProtocol.Action, val token: UUID, val createdAt: Long,
    )

    /**
     * finishedAt stays null while the outcome is RUNNING, and prune only drops records whose
     * finishedAt is set.
     */
    private data class Record(
        val node: String, val context: Context, val action: WearProtocol.Action,
        val outcome: Outcome, val finishedAt: Long?,
    )

    /**
     * reply and finishedAt are both null while the read is in flight, which makes the entry a
     * placeholder that reserves the request id.
     */
    private data class LiveRead(
        val node: String, val context: Context, val wake: Boolean,
        val reply: WearProtocol.Reply?, val finishedAt: Long?,
    )

    private val lock = Any()
    private val preparations = LinkedHashMap<UUID, Pending>()
    private val results = LinkedHashMap<UUID, Record>()
    private val liveReads = LinkedHashMap<UUID, LiveRead>()

    /**
     * Drops only unredeemed tokens; command records and live reads are kept, so Result and
     * replayed Commands still answer.
     */
    fun invalidatePreparations() {
        synchronized(lock) { preparations.clear() }
    }

    fun handle(nodeId: String, request: WearProtocol.Request) {
        // Node ids that are empty or longer than 256 characters are dropped without any reply.
        if (nodeId.isEmpty() || nodeId.length > 256) return
        // The lock is held only for pruning; each handler takes it again for its own map work.
        synchronized(lock) { prune(port.nowMs()) }
        when (request) {
            is WearProtocol.Status -> status(nodeId, request)
            is WearProtocol.LiveStatus -> liveStatus(nodeId, request)
            is WearProtocol.Prepare -> prepare(nodeId, request)
            is WearProtocol.Command -> command(nodeId, request)
            is WearProtocol.Result -> {
                val record = synchronized(lock) {
                    // A record made for another node is treated as absent, so that node gets the
                    // same RESULT_UNKNOWN as for an id that was never issued.
                    results[request.commandId]?.takeIf { it.node == nodeId }
                }
                val outcome = record?.outcome ?: Outcome(
                    WearProtocol.Code.RESULT_UNKNOWN,
                    WearProtocol.Phase.UNKNOWN,
                )
                port.send(nodeId, reply(request, request.commandId, outcome))
            }
        }
    }

    private fun liveStatus(node: String, request: WearProtocol.LiveStatus) {
        // A live read must be confirmed; otherwise it is refused before the context is read.
        if (!request.confirmed) {
            port.send(node, WearProtocol.Reply(
                request.id,
                request.kind,
                WearProtocol.Code.INVALID_REQUEST,
            ))
            return
        }
        val current = port.currentContext()
        if (current is ContextRead.Failed) {
            port.send(node, WearProtocol.Reply(request.id, request.kind, current.code))
            return
        }
        val context = (current as ContextRead.Ready).context
        if (request.binding != context.binding || request.vin != context.vin) {
            port.send(node, WearProtocol.Reply(
                request.id,
                request.kind,
                WearProtocol.Code.BINDING_CHANGED,
            ))
            return
        }
        // Repeats with the same request id are deduplicated: the same node, context and wake get
        // the stored reply, or BUSY while the first read runs, and any other combination gets
        // REQUEST_CONFLICT.
        val cached = synchronized(lock) {
            val record = liveReads[request.id]
            when {
                record != null ->
                    if (
                        record.node == node &&
                        record.context == context &&
                        record.wake == request.wake
                    ) record.reply ?: busyReply(request)
                    else WearProtocol.Reply(
                        request.id,
                        request.kind,
                        WearProtocol.Code.REQUEST_CONFLICT,
                    )
                // Allows at most one live read in flight and 128 kept entries; otherwise a
                // placeholder is stored and null tells the caller to do the read itself.
                liveReads.size >= 128 || liveReads.values.any { it.reply == null } ->
                    busyReply(request)
                else -> {
                    liveReads[request.id] = LiveRead(
                        node, context, request.wake, null, null,
                    )
                    null
                }
            }
        }
        if (cached != null) {
            port.send(node, cached)
            return
        }

        // Runs without the lock, so other requests are served while the read is pending.
        val snapshot = port.liveSnapshot(context, request.wake)
        val reply = when {
            // The context is checked again after the read, because the binding can change while
            // the read runs.
            !matchesCurrent(context) -> WearProtocol.Reply(
                request.id, request.kind, WearProtocol.Code.BINDING_CHANGED,
            )
            snapshot is SnapshotRead.Failed -> WearProtocol.Reply(
                request.id, request.kind, snapshot.code,
            )
            else -> {
                val value = (snapshot as SnapshotRead.Ready).snapshot
                if (value.binding != context.binding || value.vin != context.vin) {
                    WearProtocol.Reply(
                        request.id, request.kind, WearProtocol.Code.BINDING_CHANGED,
                    )
                } else WearProtocol.Reply(
                    request.id, request.kind, WearProtocol.Code.OK, snapshot = value,
                )
            }
        }
        // Replaces the placeholder with the final reply; setting finishedAt starts the retention
        // countdown that prune uses.
        synchronized(lock) {
            liveReads[request.id] = LiveRead(
                node, context, request.wake, reply, port.nowMs(),
            )
        }
        port.send(node, reply)
    }

    /**
     * Unlike live reads, status needs no confirmation and nothing is cached, so each request reads
     * again.
     */
    private fun status(node: String, request: WearProtocol.Status) {
        val current = port.currentContext()
        if (current is ContextRead.Failed) {
            port.send(node, WearProtocol.Reply(request.id, WearProtocol.Kind.STATUS, current.code))
            return
        }
        val context = (current as ContextRead.Ready).context
        val read = port.snapshot(context)
        // This check comes before the read result is examined, so a binding change takes priority
        // over the snapshot's own failure code.
        if (!matchesCurrent(context)) {
            port.send(node, WearProtocol.Reply(
                request.id,
                WearProtocol.Kind.STATUS,
                WearProtocol.Code.BINDING_CHANGED,
            ))
            return
        }
        if (read is SnapshotRead.Failed) {
            port.send(node, WearProtocol.Reply(request.id, WearProtocol.Kind.STATUS, read.code))
            return
        }
        val value = (read as SnapshotRead.Ready).snapshot
        // The snapshot itself must also name the context's binding and VIN before it is returned
        // as OK.
        port.send(node, if (value.binding == context.binding && value.vin == context.vin) {
            WearProtocol.Reply(
                request.id,
                WearProtocol.Kind.STATUS,
                WearProtocol.Code.OK,
                snapshot = value,
            )
        } else WearProtocol.Reply(
            request.id, WearProtocol.Kind.STATUS, WearProtocol.Code.BINDING_CHANGED,
        ))
    }

    private fun prepare(node: String, request: WearProtocol.Prepare) {
        val current = port.currentContext()
        if (current is ContextRead.Failed) {
            port.send(node, WearProtocol.Reply(request.id, WearProtocol.Kind.PREPARE, current.code))
            return
        }
        val context = (current as ContextRead.Ready).context
        if (context.binding != request.binding || context.vin != request.vin) {
            port.send(node, WearProtocol.Reply(
                request.id, WearProtocol.Kind.PREPARE, WearProtocol.Code.BINDING_CHANGED,
            ))
            return
        }
        val outcome = synchronized(lock) {
            // The map is keyed by token, so finding a repeat by request id takes a scan; a repeat
            // from the same node with the same context and action gets the same token back.
            val existing = preparations.values.firstOrNull {
                it.requestId == request.id && it.node == node
            }
            if (existing != null &&
                (existing.context != context || existing.action != request.action)
            ) return@synchronized WearProtocol.Reply(
                request.id, WearProtocol.Kind.PREPARE, WearProtocol.Code.REQUEST_CONFLICT,
            )
            // Caps unredeemed tokens at 32; repeats of an existing preparation skip the cap.
            if (existing == null && preparations.size >= 32) {
                return@synchronized WearProtocol.Reply(
                    request.id, WearProtocol.Kind.PREPARE, WearProtocol.Code.BUSY,
                )
            }
            val value = existing ?: Pending(
                request.id, node, context, request.action, port.newCommandId(), port.nowMs(),
            ).also { preparations[it.token] = it }
            // The remaining window is in milliseconds. For example, createdAt 1,000 and now 31,000
            // give 45,000 − 30,000 = 15,000. A new entry normally gets the full 45,000.
            val remaining = (CONFIRM_MS - (port.nowMs() - value.createdAt)).toInt()
            // Zero or negative means the window has passed. A value above 45,000 means the clock
            // now reads earlier than createdAt. Both cases answer EXPIRED.
            if (remaining !in 1..CONFIRM_MS.toInt()) return@synchronized WearProtocol.Reply(
                request.id, WearProtocol.Kind.PREPARE, WearProtocol.Code.EXPIRED,
            )
            WearProtocol.Reply(
                request.id,
                WearProtocol.Kind.PREPARE,
                WearProtocol.Code.OK,
                preparation = WearProtocol.Preparation(
                    value.token, request.binding, request.vin, request.action, remaining,
                ),
            )
        }
        port.send(node, outcome)
    }

    private fun command(node: String, request: WearProtocol.Command) {
        val claimed = synchronized(lock) {
            // A command id that already has a record is replayed: an identical confirmed request
            // gets the stored outcome (possibly still RUNNING), and any mismatch gets
            // REQUEST_CONFLICT.
            val existing = results[request.commandId]
            if (existing != null) {
                val reusable = existing.node == node &&
                    existing.context.binding == request.binding &&
                    existing.context.vin == request.vin &&
                    existing.action == request.action &&
                    request.confirmed
                return@synchronized Claim.ReplyOnly(
                    if (reusable) existing.outcome else Outcome(
                        WearProtocol.Code.REQUEST_CONFLICT, WearProtocol.Phase.REJECTED),
                )
            }
            // No token means it was never issued, was pruned, was invalidated or was already
            // consumed.
            val pending = preparations[request.commandId]
            if (pending == null) return@synchronized Claim.ReplyOnly(Outcome(
                WearProtocol.Code.RESULT_UNKNOWN, WearProtocol.Phase.UNKNOWN,
            ))
            // Checks that the confirmation, node, binding, VIN and action all match what was
            // prepared.
            val same = request.confirmed && pending.node == node &&
                pending.context.binding == request.binding &&
                pending.context.vin == request.vin && pending.action == request.action
            when {
                !same -> Claim.ReplyOnly(Outcome(
                    WearProtocol.Code.REQUEST_CONFLICT, WearProtocol.Phase.REJECTED))
                // The range excludes its end, so exactly 45,000 ms after creation the token is
                // already expired and is discarded.
                port.nowMs() - pending.createdAt !in 0 until CONFIRM_MS -> {
                    preparations.remove(request.commandId)
                    Claim.ReplyOnly(Outcome(WearProtocol.Code.EXPIRED, WearProtocol.Phase.REJECTED))
                }
                // Only one command may be RUNNING at a time, and at most 128 records are kept; the
                // token stays valid so the watch can retry.
                results.size >= 128 || results.values.any {
                    it.outcome.phase == WearProtocol.Phase.RUNNING
                } -> Claim.ReplyOnly(Outcome(
                    WearProtocol.Code.BUSY, WearProtocol.Phase.REJECTED))
                else -> {
                    // Consuming the token and inserting a RUNNING record happen under one lock, so
                    // a concurrent duplicate reaches the replay branch instead of executing again.
                    preparations.remove(request.commandId)
                    results[request.commandId] = Record(
                        node, pending.context, pending.action,
                        Outcome(WearProtocol.Code.OK, WearProtocol.Phase.RUNNING), null,
                    )
                    Claim.Execute(pending.context)
                }
            }
        }
        if (claimed is Claim.ReplyOnly) {
            port.send(node, reply(request, request.commandId, claimed.outcome))
            return
        }

        val context = (claimed as Claim.Execute).context
        // RUNNING is acknowledged before any work is done; if that send fails, the action is not
        // run and the record finishes as STATUS_UNAVAILABLE.
        if (!port.send(node, reply(
                request, request.commandId, Outcome(WearProtocol.Code.OK, WearProtocol.Phase.RUNNING),
            ))) {
            finish(node, request, Outcome(
                WearProtocol.Code.STATUS_UNAVAILABLE, WearProtocol.Phase.REJECTED))
            return
        }
        if (!matchesCurrent(context)) {
            finish(node, request, Outcome(
                WearProtocol.Code.BINDING_CHANGED, WearProtocol.Phase.REJECTED))
            return
        }
        // The action runs only if the snapshot is readable, names this binding and VIN, is FRESH
        // and shows gear P; the first check that fails supplies the code.
        val snapshotRead = port.snapshot(context)
        val blocked = when {
            snapshotRead is SnapshotRead.Failed -> snapshotRead.code
            (snapshotRead as SnapshotRead.Ready).snapshot.binding != context.binding ||
                snapshotRead.snapshot.vin != context.vin ->
                WearProtocol.Code.BINDING_CHANGED
            snapshotRead.snapshot.freshness != WearProtocol.Freshness.FRESH ->
                WearProtocol.Code.STATUS_UNAVAILABLE
            snapshotRead.snapshot.gear != WearProtocol.Gear.P ->
                WearProtocol.Code.PARK_REQUIRED
            else -> null
        }
        val freshOutcome = when {
            // The context is checked a final time just before execute, because the snapshot read
            // happens outside the lock.
            !matchesCurrent(context) ->
                Outcome(WearProtocol.Code.BINDING_CHANGED, WearProtocol.Phase.REJECTED)
            blocked != null -> Outcome(blocked, WearProtocol.Phase.REJECTED)
            else -> port.execute(context, request.action)
        }
        finish(node, request, freshOutcome)
    }

    /**
     * Both requires together allow only a finished phase, with code OK exactly when the phase is
     * SUCCEEDED. The record must exist; command inserted it, and prune keeps it while finishedAt
     * is null.
     */
    private fun finish(node: String, request: WearProtocol.Command, outcome: Outcome) {
        require(outcome.phase != WearProtocol.Phase.RUNNING)
        require((outcome.code == WearProtocol.Code.OK) ==
            (outcome.phase == WearProtocol.Phase.RUNNING ||
                outcome.phase == WearProtocol.Phase.SUCCEEDED))
        synchronized(lock) {
            val current = requireNotNull(results[request.commandId])
            results[request.commandId] = current.copy(
                outcome = outcome, finishedAt = port.nowMs(),
            )
        }
        port.send(node, reply(request, request.commandId, outcome))
    }

    /**
     * Compares the whole Context, revision included, against a fresh read; a failed read counts as
     * a mismatch.
     */
    private fun matchesCurrent(context: Context): Boolean {
        val current = port.currentContext()
        return current is ContextRead.Ready && current.context == context
    }

    /**
     * The command id is reported as the token of the command state.
     */
    private fun reply(
        request: WearProtocol.Request, token: UUID, outcome: Outcome,
    ): WearProtocol.Reply {
        return WearProtocol.Reply(
            request.id, request.kind, outcome.code,
            command = WearProtocol.CommandState(token, outcome.phase),
        )
    }

    private fun busyReply(request: WearProtocol.LiveStatus): WearProtocol.Reply {
        return WearProtocol.Reply(request.id, request.kind, WearProtocol.Code.BUSY)
    }

    private fun prune(now: Long) {
        // Removes tokens whose age is 45,000 ms or more, and also any whose createdAt lies in the
        // future.
        preparations.entries.removeIf { now - it.value.createdAt !in 0 until CONFIRM_MS }
        // Finished results and live reads are kept for ten minutes.
        results.entries.removeIf {
            // Records that are still RUNNING have a null finishedAt and are never pruned here.
            it.value.finishedAt?.let { finished -> now - finished >= 600_000L } == true
        }
        liveReads.entries.removeIf {
            // In-flight placeholders are likewise kept, so the one-in-flight rule holds until the
            // read completes.
            it.value.finishedAt?.let { finished -> now - finished >= 600_000L } == true
        }
    }

    /**
     * The decision made under the lock: either run with the claimed context, or reply at once with
     * an outcome.
     */
    private sealed interface Claim {
        data class Execute(val context: Context) : Claim
        data class ReplyOnly(val outcome: Outcome) : Claim
    }

    companion object {
        /**
         * Sets the validity window of a prepared token, and the upper bound of the remaining
         * milliseconds reported to the watch.
         */
        private const val CONFIRM_MS: Long = 45_000
    }
}
