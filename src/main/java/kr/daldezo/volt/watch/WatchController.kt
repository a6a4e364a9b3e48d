/*
 * Runs the watch side of a phone-linked vehicle control flow and turns every outcome into a
 * `WatchState` that it hands to `render`. Its steps are to start the link, discover phones, fetch
 * a status snapshot, then either fetch live status or prepare an action, confirm it and follow the
 * command until a final phase arrives. All work sits on the main looper. An `epoch` generation
 * token and a `discovery` round counter make callbacks from older cycles harmless. It holds one
 * outstanding `exchange`, one `timer` deadline and one confirmation `expiry`. Only the command
 * record is saved and restored, so an unfinished command can be queried again after recreation.
 */
package kr.daldezo.volt.watch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kr.daldezo.volt.wear.WearProtocol

/**
 * `render` is called synchronously on every state change, so it runs on the main thread.
 */
internal class WatchController(
    private val link: WatchLink,
    saved: Bundle?,
    private val render: (WatchState) -> Unit,
) {
    /**
     * A restored state carries only the command record, phone node and code; phones and snapshot
     * stay empty until discovery and status run again.
     */
    var state = restore(saved)
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var ready = false
    /**
     * True when a command's outcome may have changed while it went unobserved, so its result must
     * be queried once the link is ready.
     */
    private var needsQuery = state.command?.phase in setOf(WearProtocol.Phase.RUNNING, WearProtocol.Phase.UNKNOWN)
    /**
     * Raised by each `start()` and `stop()`, and by the readiness timeout. Callbacks that captured
     * an older value fail `live()` and do nothing.
     */
    private var epoch = 0
    /**
     * Only the most recent `link.phones` round may apply its result. Raising this counter without
     * a new request discards a reply still in flight.
     */
    private var discovery = 0
    private var backgrounded = false
    /**
     * The single request awaiting a reply. Replies are matched against its node, id and kind, so
     * clearing it makes any late reply for it ignored.
     */
    private var exchange: Exchange? = null
    /**
     * `timer` is the one pending request or readiness deadline; `expiry` ends the confirmation
     * window, and the two are cancelled separately.
     */
    private var timer: Runnable? = null
    private var expiry: Runnable? = null

    fun start() {
        if (started) return
        started = true
        val generation = ++epoch
        // A restored command that already succeeded or was rejected shows its result screen at
        // once; anything else waits on the loading screen.
        publish(state.copy(screen = state.command?.let(::terminalScreen) ?: Screen.LOADING, wake = false))
        // This 15 s deadline also covers discovery after readiness, because it stays armed until a
        // later `deadline()` call replaces it or `cancelDeadline()` removes it.
        deadline(15_000L) {
            // Link never became ready: invalidate its callbacks and shut it down.
            if (!ready) {
                // Raising the epoch makes the `link.start` callbacks stale, so a late success can
                // no longer mark the link ready.
                epoch += 1
                link.stop()
            }
            unavailable()
        }
        link.start(
            message = { node, path, payload ->
                if (live(generation)) receive(node, path, payload)
            },
            changed = {
                if (live(generation) && ready) discover()
            },
        ) { success ->
            if (!live(generation)) return@start
            // Once the link is ready, `discover()` picks the screen. Phone-list changes only
            // trigger it again after readiness.
            if (!success) unavailable() else {
                ready = true
                discover()
            }
        }
    }

    /**
     * Stopping keeps the current state, including any command, so a later `start()` can resume
     * from it. Every pending callback and timer is invalidated here.
     */
    fun stop() {
        if (!started) return
        started = false
        ready = false
        epoch += 1
        discovery += 1
        cancelDeadline()
        expiry?.let(handler::removeCallbacks)
        expiry = null
        exchange = null
        // A command that was still running or unknown when stopped must have its result queried on
        // the next start.
        if (state.command?.phase in setOf(WearProtocol.Phase.RUNNING, WearProtocol.Phase.UNKNOWN)) {
            needsQuery = true
        }
        link.stop()
    }

    /**
     * Only records that the command may progress unseen. The link and the timers keep running.
     */
    fun background() {
        backgrounded = true
        if (state.command?.phase in setOf(WearProtocol.Phase.RUNNING, WearProtocol.Phase.UNKNOWN)) {
            needsQuery = true
        }
    }

    fun foreground() {
        if (backgrounded && state.command?.phase in setOf(WearProtocol.Phase.RUNNING, WearProtocol.Phase.UNKNOWN))
            needsQuery = true
        backgrounded = false
        // If the link is not ready yet, `needsQuery` stays set and `discover()` runs the lookup
        // later.
        if (started && ready && needsQuery && state.command != null) lookupResult()
    }

    /**
     * A running or unknown command is re-queried rather than reset. Otherwise the whole flow
     * clears and discovery repeats under a 20 s deadline. When the link is not ready, the restart
     * replaces that deadline with the 15 s one from `start()`.
     */
    fun refresh() {
        if (!started) return
        if (state.screen == Screen.LIVE_CONFIRM || state.screen == Screen.LIVE_LOADING) return
        if (state.command?.phase in setOf(WearProtocol.Phase.RUNNING, WearProtocol.Phase.UNKNOWN)) {
            lookupResult()
            return
        }
        expiry?.let(handler::removeCallbacks)
        exchange = null
        publish(state.copy(screen = Screen.LOADING, preparation = null, command = null, code = null, wake = false))
        deadline(20_000L) { unavailable() }
        if (ready) discover() else {
            stop()
            start()
        }
    }

    /**
     * Accepted only from the picker and only for a listed phone; the old snapshot and command are
     * dropped before the status is fetched.
     */
    fun choosePhone(node: String) {
        if (!started || !ready || state.screen != Screen.PHONES || state.phones.none { it.id == node }) return
        publish(state.copy(phoneNode = node, snapshot = null, command = null))
        requestStatus(node)
    }

    /**
     * The new state keeps only the phone list. With `phoneNode` cleared, discovery auto-selects a
     * single phone or shows the picker again.
     */
    fun changePhone() {
        if (state.screen != Screen.STATUS) return
        publish(WatchState(screen = Screen.PHONES, phones = state.phones))
        discover()
    }

    fun requestWake() {
        requestLive(true)
    }

    /**
     * Nothing is sent yet; this only opens the confirmation screen and carries `wake` in state
     * until `confirmLive()`.
     */
    fun requestLive(wake: Boolean = false) {
        if (!started || !ready || state.screen != Screen.STATUS || state.snapshot == null) return
        val node = state.phoneNode ?: return
        if (state.phones.none { it.id == node }) {
            unavailable()
            return
        }
        publish(state.copy(screen = Screen.LIVE_CONFIRM, preparation = null, command = null, code = null, wake = wake))
    }

    fun confirmLive() {
        if (!started || !ready || state.screen != Screen.LIVE_CONFIRM) return
        val snapshot = state.snapshot ?: return
        val node = state.phoneNode ?: return
        if (state.phones.none { it.id == node }) {
            unavailable()
            return
        }
        val wake = state.wake
        publish(state.copy(screen = Screen.LIVE_LOADING))
        val request = WearProtocol.LiveStatus(
            UUID.randomUUID(),
            snapshot.binding,
            snapshot.vin,
            true,
            wake,
        )
        // A waking live request gets 115 s against 40 s for a plain one before the exchange times
        // out to the error screen.
        request(node, request, if (wake) 115_000L else 40_000L)
    }

    /**
     * The reply is handled by the `Prepare` branch of `receive()`, which checks that it echoes the
     * same binding, VIN and action.
     */
    fun prepare(action: WearProtocol.Action) {
        if (!started || !ready || state.screen != Screen.STATUS) return
        val snapshot = state.snapshot ?: return
        val node = state.phoneNode ?: return
        if (state.phones.none { it.id == node }) {
            unavailable()
            return
        }
        publish(state.copy(screen = Screen.PREPARING, preparation = null, code = null))
        request(node, WearProtocol.Prepare(UUID.randomUUID(), snapshot.binding, snapshot.vin, action), 15_000L)
    }

    /**
     * The expiry is checked against the clock here as well as by the `expiry` timer, so a late tap
     * never sends an expired preparation.
     */
    fun confirm() {
        if (!started || !ready || state.screen != Screen.CONFIRM) return
        val preparation = state.preparation ?: return
        val snapshot = state.snapshot ?: return
        val node = state.phoneNode ?: return
        if (SystemClock.elapsedRealtime() >= state.expiresAt) {
            cancelConfirmation(WearProtocol.Code.EXPIRED)
            return
        }
        if (state.phones.none { it.id == node }) {
            unavailable()
            return
        }
        val requestId = UUID.randomUUID()
        // `startedAt` uses `elapsedRealtime`; `receiveCommand` uses it to work out how much of the
        // command timeout remains.
        val command = CommandRecord(
            commandId = preparation.commandId,
            phoneNode = node,
            requestId = requestId,
            vehicleName = snapshot.vehicleName,
            action = preparation.action,
            startedAt = SystemClock.elapsedRealtime(),
        )
        // The confirmation window is over once the command is sent, so its expiry must not move
        // the screen back to STATUS.
        expiry?.let(handler::removeCallbacks)
        publish(state.copy(screen = Screen.WAITING, preparation = null, command = command))
        request(
            node,
            WearProtocol.Command(requestId, command.commandId, preparation.binding, preparation.vin, preparation.action, true),
            WearProtocol.COMMAND_TIMEOUT_MS,
        )
    }

    /**
     * Returns whether anything was cancelled. Clearing `exchange` makes a pending prepare or live
     * reply be ignored when it arrives.
     */
    fun cancelConfirmation(code: WearProtocol.Code? = null): Boolean {
        if (state.screen != Screen.CONFIRM &&
            state.screen != Screen.PREPARING &&
            state.screen != Screen.LIVE_CONFIRM
        ) return false
        expiry?.let(handler::removeCallbacks)
        exchange = null
        cancelDeadline()
        publish(state.copy(screen = Screen.STATUS, preparation = null, code = code, wake = false))
        return true
    }

    /**
     * `needsQuery` is set first, so when the link is not usable the lookup is only deferred. It is
     * cleared just before the request goes out.
     */
    fun lookupResult() {
        val command = state.command ?: return
        needsQuery = true
        if (!started || !ready) return
        needsQuery = false
        publish(state.copy(screen = Screen.WAITING, code = null))
        // The `Result` reply is routed to `receiveCommand` through `receive()`.
        request(command.phoneNode, WearProtocol.Result(UUID.randomUUID(), command.commandId), 15_000L)
    }

    /**
     * Dropping the command before `refresh()` makes it take the reset path instead of querying the
     * same unknown result again.
     */
    fun acknowledgeUnknown() {
        if (!started || state.screen != Screen.UNKNOWN) return
        needsQuery = false
        exchange = null
        publish(state.copy(preparation = null, command = null, code = null))
        refresh()
    }

    /**
     * Writes nothing without a command, so `restore()` sees no "commandId" and starts from a blank
     * state.
     */
    fun save(out: Bundle) {
        state.command?.let { command ->
            out.putString("commandId", command.commandId.toString())
            out.putString("phoneNode", command.phoneNode)
            out.putString("requestId", command.requestId.toString())
            out.putString("vehicleName", command.vehicleName)
            out.putString("action", command.action.name)
            out.putLong("startedAt", command.startedAt)
            out.putString("phase", command.phase.name)
            out.putString("code", state.code?.name)
        }
    }

    private fun discover() {
        val generation = epoch
        val round = ++discovery
        link.phones { found ->
            if (!live(generation) || round != discovery) return@phones
            if (found == null) {
                unavailable()
                return@phones
            }
            // Nearby phones come first, then order is by name and then id. For example, a
            // non-nearby "A" and a nearby "B" sort as B, A.
            val sorted = found.sortedWith(compareByDescending<Phone> { it.nearby }.thenBy { it.name }.thenBy { it.id })
            publish(state.copy(phones = sorted))
            val command = state.command
            val terminal = command?.let(::terminalScreen)
            // A finished command only needs its result shown, and discovery goes no further.
            if (terminal != null) {
                cancelDeadline()
                publish(state.copy(screen = terminal))
                return@phones
            }
            // If the command's phone is gone, `unavailable()` turns a running or unknown command
            // into the unknown screen.
            if (command != null && (needsQuery || state.screen == Screen.LOADING)) {
                if (sorted.none { it.id == command.phoneNode }) unavailable() else lookupResult()
                return@phones
            }
            // While a request or confirmation is in progress, a list change matters only when the
            // selected phone has disappeared.
            if (exchange != null || state.screen in setOf(Screen.CONFIRM, Screen.WAITING, Screen.PREPARING, Screen.LIVE_CONFIRM, Screen.LIVE_LOADING)) {
                if (sorted.any { it.id == state.phoneNode }) return@phones
                unavailable()
                return@phones
            }
            if (sorted.isEmpty()) {
                unavailable()
            } else if (state.screen == Screen.LOADING || state.screen == Screen.DISCONNECTED || state.screen == Screen.PHONES) {
                val selected = state.phoneNode?.takeIf { stored -> sorted.any { it.id == stored } }
                when {
                    selected != null -> requestStatus(selected)
                    sorted.size == 1 -> {
                        publish(state.copy(phoneNode = sorted.single().id, snapshot = null))
                        requestStatus(sorted.single().id)
                    }
                    else -> {
                        cancelDeadline()
                        publish(state.copy(screen = Screen.PHONES, phoneNode = null, snapshot = null))
                    }
                }
            } else if (state.phoneNode != null && sorted.none { it.id == state.phoneNode }) {
                unavailable()
            }
        }
    }

    private fun requestStatus(node: String) {
        publish(state.copy(screen = Screen.LOADING, preparation = null, command = null, code = null, wake = false))
        request(node, WearProtocol.Status(UUID.randomUUID()), 20_000L)
    }

    /**
     * Does nothing before readiness, so callers that run before the link is ready leave their
     * screen without a pending request.
     */
    private fun request(node: String, request: WearProtocol.Request, timeout: Long) {
        if (!started || !ready) return
        val active = Exchange(node, request, SystemClock.elapsedRealtime())
        exchange = active
        val generation = epoch
        // At the timeout a command becomes unknown, since it may have run; a request without a
        // command ends on the error screen.
        deadline(timeout) {
            if (exchange === active) {
                exchange = null
                if (state.command != null) unknown()
                else publish(state.copy(screen = Screen.ERROR, preparation = null, code = WearProtocol.Code.STATUS_UNAVAILABLE))
            }
        }
        // Any invocation of this callback while the exchange is still current treats the request
        // as lost and the link as unavailable.
        link.send(node, request) {
            if (!live(generation) || exchange !== active) return@send
            exchange = null
            unavailable()
        }
    }

    private fun receive(node: String, path: String, payload: ByteArray) {
        // Payloads that `decodeReply` cannot decode return null here and are ignored.
        val reply = WearProtocol.decodeReply(path, payload) ?: return
        val command = state.command
        // A reply to the command request is accepted by its `requestId` even after `exchange` has
        // been cleared or replaced, for example by a result lookup.
        if (
            command != null &&
            node == command.phoneNode &&
            reply.id == command.requestId &&
            reply.replyTo == WearProtocol.Kind.COMMAND
        ) {
            receiveCommand(reply)
            return
        }
        val active = exchange ?: return
        if (node != active.node || reply.id != active.request.id || reply.replyTo != active.request.kind) return
        when (val request = active.request) {
            is WearProtocol.Status, is WearProtocol.LiveStatus -> {
                val snapshot = reply.snapshot
                // An OK live status for a different binding or VIN is ignored, and the exchange
                // and its deadline stay armed.
                if (
                    request is WearProtocol.LiveStatus &&
                    reply.code == WearProtocol.Code.OK &&
                    (snapshot == null || snapshot.binding != request.binding || snapshot.vin != request.vin)
                ) return
                exchange = null
                cancelDeadline()
                if (reply.code != WearProtocol.Code.OK) {
                    publish(state.copy(screen = Screen.ERROR, snapshot = null, code = reply.code))
                } else {
                    publish(state.copy(screen = Screen.STATUS, phoneNode = node, snapshot = reply.snapshot, code = null, wake = false))
                }
            }
            is WearProtocol.Prepare -> {
                val preparation = reply.preparation
                // An OK preparation that does not echo the requested binding, VIN and action is
                // ignored; a non-OK reply returns to STATUS with its code.
                if (
                    reply.code == WearProtocol.Code.OK &&
                    (
                        preparation == null ||
                            preparation.binding != request.binding ||
                            preparation.vin != request.vin ||
                            preparation.action != request.action
                        )
                ) return
                exchange = null
                cancelDeadline()
                if (reply.code != WearProtocol.Code.OK) {
                    publish(state.copy(screen = Screen.STATUS, preparation = null, code = reply.code))
                } else {
                    // The window is measured from when the request was sent, so the round trip
                    // uses up part of it. For example, sentAt 1000 and expiresInMs 30000 give
                    // 31000; a reply at 3000 posts the expiry 28000 ms later.
                    val expiresAt = active.sentAt + requireNotNull(preparation).expiresInMs
                    publish(state.copy(screen = Screen.CONFIRM, preparation = preparation, expiresAt = expiresAt, code = null))
                    val generation = epoch
                    val runnable = Runnable { if (live(generation)) cancelConfirmation(WearProtocol.Code.EXPIRED) }
                    // A window that has already passed is cancelled on the next loop turn.
                    handler.postDelayed(runnable, (expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                    expiry = runnable
                }
            }
            is WearProtocol.Command, is WearProtocol.Result -> receiveCommand(reply)
        }
    }

    /**
     * Nothing changes once the command has succeeded or been rejected, and a reply for another
     * command id is dropped.
     */
    private fun receiveCommand(reply: WearProtocol.Reply) {
        val command = state.command ?: return
        val found = reply.command ?: return
        if (found.commandId != command.commandId || command.phase in setOf(WearProtocol.Phase.SUCCEEDED, WearProtocol.Phase.REJECTED)) return
        if (found.phase == WearProtocol.Phase.RUNNING) {
            // The clamp keeps the wait within 0..timeout. A `startedAt` later than now gives the
            // full timeout; zero means the time is already used up.
            val remaining = (command.startedAt + WearProtocol.COMMAND_TIMEOUT_MS - SystemClock.elapsedRealtime()).coerceIn(0L, WearProtocol.COMMAND_TIMEOUT_MS)
            if (remaining == 0L) {
                exchange = null
                cancelDeadline()
                unknown()
                return
            }
            publish(state.copy(screen = Screen.WAITING, command = command.copy(phase = WearProtocol.Phase.RUNNING)))
            // This replaces the request's deadline and leaves `exchange` in place, so further
            // replies are still accepted until the command timeout.
            deadline(remaining) {
                exchange = null
                unknown()
            }
            return
        }
        // A final phase ends every pending wait, and the phone's code is shown with it.
        exchange = null
        cancelDeadline()
        needsQuery = false
        publish(
            state.copy(
                screen = when (found.phase) {
                    WearProtocol.Phase.SUCCEEDED -> Screen.SUCCEEDED
                    WearProtocol.Phase.REJECTED -> Screen.REJECTED
                    WearProtocol.Phase.UNKNOWN -> Screen.UNKNOWN
                    WearProtocol.Phase.RUNNING -> error("Handled above")
                },
                command = command.copy(phase = found.phase),
                code = reply.code,
            ),
        )
    }

    /**
     * Raising `discovery` drops any phones reply still in flight. The screen depends on the
     * command: a finished one shows its result, a pending one becomes unknown, and with none the
     * screen becomes disconnected and the snapshot is cleared.
     */
    private fun unavailable() {
        discovery += 1
        exchange = null
        cancelDeadline()
        expiry?.let(handler::removeCallbacks)
        val terminal = state.command?.let(::terminalScreen)
        if (terminal != null) publish(state.copy(screen = terminal))
        else if (state.command != null) unknown()
        else publish(state.copy(screen = Screen.DISCONNECTED, snapshot = null, preparation = null))
    }

    /**
     * No automatic re-query follows. `refresh()` or returning from the background after a stop
     * asks the phone again.
     */
    private fun unknown() {
        needsQuery = false
        publish(state.copy(screen = Screen.UNKNOWN, command = state.command?.copy(phase = WearProtocol.Phase.UNKNOWN), code = WearProtocol.Code.RESULT_UNKNOWN))
    }

    /**
     * Null means the outcome is still open, either running or unknown.
     */
    private fun terminalScreen(command: CommandRecord): Screen? =
        when (command.phase) {
            WearProtocol.Phase.SUCCEEDED -> Screen.SUCCEEDED
            WearProtocol.Phase.REJECTED -> Screen.REJECTED
            WearProtocol.Phase.UNKNOWN, WearProtocol.Phase.RUNNING -> null
        }

    // Callbacks from an earlier start/stop cycle carry a stale generation and are ignored.
    private fun live(generation: Int): Boolean = started && epoch == generation

    /**
     * State is assigned before `render`, so anything `render` triggers reads the new state.
     */
    private fun publish(value: WatchState) {
        state = value
        render(value)
    }

    private fun cancelDeadline() {
        timer?.let(handler::removeCallbacks)
        timer = null
    }

    /**
     * Only one deadline exists at a time; arming a new one cancels the previous one. It fires only
     * if the epoch has not changed.
     */
    private fun deadline(ms: Long, action: () -> Unit) {
        cancelDeadline()
        val generation = epoch
        val runnable = Runnable { if (live(generation)) action() }
        handler.postDelayed(runnable, ms)
        timer = runnable
    }

    /**
     * `sentAt` is the `elapsedRealtime` at send, used as the start of a preparation's expiry
     * window.
     */
    private data class Exchange(
        val node: String,
        val request: WearProtocol.Request,
        val sentAt: Long,
    )

    companion object {
        /**
         * Missing or malformed keys throw from `requireNotNull`, `UUID.fromString` or `valueOf`.
         * The screen is left at its default.
         */
        private fun restore(saved: Bundle?): WatchState {
            if (saved == null || !saved.containsKey("commandId")) return WatchState()
            val record = CommandRecord(
                commandId = UUID.fromString(saved.getString("commandId")),
                phoneNode = requireNotNull(saved.getString("phoneNode")),
                requestId = UUID.fromString(saved.getString("requestId")),
                vehicleName = requireNotNull(saved.getString("vehicleName")),
                action = WearProtocol.Action.valueOf(requireNotNull(saved.getString("action"))),
                startedAt = saved.getLong("startedAt"),
                phase = WearProtocol.Phase.valueOf(requireNotNull(saved.getString("phase"))),
            )
            return WatchState(
                phoneNode = record.phoneNode,
                command = record,
                code = saved.getString("code")?.let(WearProtocol.Code::valueOf),
            )
        }
    }
}
