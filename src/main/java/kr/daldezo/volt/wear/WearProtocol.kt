/*
 * Encodes watch requests and phone replies as compact binary messages, and decodes them back,
 * rejecting anything that does not match the layout exactly. Each message starts with the same
 * header: a 32-bit magic number, version byte 1, a type byte and a 16-byte id. Type-specific
 * fields follow, written and read in the same fixed order by the paired encode and decode
 * functions, so a field added or reordered in one must be mirrored in the other. Encoders throw
 * IllegalArgumentException on invalid values or oversize output, while decoders return null for
 * malformed, truncated, oversize or trailing-byte input.
 */
package kr.daldezo.volt.wear

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID

/** Versioned binary protocol for watch requests and replies. */
object WearProtocol {
    const val PREFIX = "/volt/watch/v1"
    const val RESPONSE_PATH = "$PREFIX/response"
    const val CAPABILITY = "volt_phone_v1"
    /**
     * Upper bound in bytes (8192), checked on every encoded message and on every message before
     * decoding.
     */
    const val MAX_BYTES = 8 * 1024
    /**
     * Longest preparation lifetime. expiresInMs must lie in 1..45,000 when a PREPARE reply is
     * encoded or decoded, and Preparation defaults to this maximum.
     */
    const val PREPARATION_MS = 45_000L
    const val COMMAND_TIMEOUT_MS = 170_000L

    private const val MAGIC = 0x564F4C54 // "VOLT"
    /**
     * A binding is exactly 64 lowercase hex characters, so uppercase or a shorter value fails
     * validBinding.
     */
    private val bindingPattern = Regex("[0-9a-f]{64}")
    /**
     * A VIN here is 1 to 64 ASCII letters, digits or hyphens.
     */
    private val vinPattern = Regex("[A-Za-z0-9-]{1,64}")

    /**
     * wire is the type byte in a request header, and path is the message path that decodeRequest
     * requires for that type.
     */
    enum class Kind(val wire: Int, val path: String) {
        STATUS(1, "$PREFIX/status"),
        PREPARE(2, "$PREFIX/prepare"),
        COMMAND(3, "$PREFIX/command"),
        RESULT(4, "$PREFIX/result"),
        LIVE_STATUS(5, "$PREFIX/live-status"),
        WAKE_LIVE_STATUS(6, "$PREFIX/wake-live-status"),
    }

    /**
     * wire is the action byte written after the VIN in PREPARE and COMMAND requests and in PREPARE
     * replies. title is not part of the encoding.
     */
    enum class Action(val wire: Int, val title: String) {
        HORN(1, "경적"),
        FRONT_TRUNK(2, "프렁크 열기"),
        REAR_TRUNK(3, "트렁크 열고 닫기"),
        LOCK(4, "잠금"),
        UNLOCK(5, "잠금 해제"),
    }

    /**
     * Each wire value below is written as one unsigned byte, and a byte matching no entry makes
     * decoding return null.
     */
    enum class Freshness(val wire: Int) { FRESH(1), STALE(2), NO_DATA(3) }
    enum class Gear(val wire: Int) { UNKNOWN(0), P(1), D(2), R(3), N(4) }
    enum class Charging(val wire: Int) { UNKNOWN(0), DISCONNECTED(1), STOPPED(2), CHARGING(3), COMPLETE(4) }
    enum class Phase(val wire: Int) { RUNNING(1), SUCCEEDED(2), REJECTED(3), UNKNOWN(4) }
    /**
     * Result code carried as one byte in every reply. Only OK gives status and prepare replies a
     * payload, and for command replies it must agree with the phase.
     */
    enum class Code(val wire: Int) {
        OK(0),
        LOGIN_REQUIRED(1),
        VEHICLE_REQUIRED(2),
        BINDING_CHANGED(3),
        EXPIRED(4),
        BUSY(5),
        INVALID_REQUEST(6),
        REQUEST_CONFLICT(7),
        STATUS_UNAVAILABLE(8),
        PARK_REQUIRED(9),
        VEHICLE_UNAVAILABLE(10),
        PERMISSION_REQUIRED(11),
        VIRTUAL_KEY_REQUIRED(12),
        BILLING_REQUIRED(13),
        RATE_LIMITED(14),
        COMMAND_REJECTED(15),
        RESULT_UNKNOWN(16),
    }

    /**
     * kind selects the header type byte and, on decoding, the path the message must have arrived
     * on.
     */
    sealed interface Request { val id: UUID; val kind: Kind }

    data class Status(override val id: UUID) : Request { override val kind = Kind.STATUS }
    data class Prepare(override val id: UUID, val binding: String, val vin: String, val action: Action) : Request {
        override val kind = Kind.PREPARE
    }

    data class LiveStatus(
        override val id: UUID,
        val binding: String,
        val vin: String,
        val confirmed: Boolean,
        val wake: Boolean = false,
    ) : Request {
        /**
         * The wake flag is never written as a field. It travels as the type byte, and
         * decodeRequest rebuilds wake = true from WAKE_LIVE_STATUS.
         */
        override val kind: Kind get() = if (wake) Kind.WAKE_LIVE_STATUS else Kind.LIVE_STATUS
    }

    data class Command(
        override val id: UUID,
        val commandId: UUID,
        val binding: String,
        val vin: String,
        val action: Action,
        val confirmed: Boolean,
    ) : Request {
        override val kind = Kind.COMMAND
    }

    data class Result(override val id: UUID, val commandId: UUID) : Request { override val kind = Kind.RESULT }

    data class Snapshot(
        val binding: String,
        val vin: String,
        val vehicleName: String,
        val freshness: Freshness,
        val receivedAtMs: Long?,
        val batteryPercent: Int?,
        val rangeKm: Double?,
        val locked: Boolean?,
        val charging: Charging,
        val gear: Gear,
    )

    data class Preparation(
        val commandId: UUID,
        val binding: String,
        val vin: String,
        val action: Action,
        val expiresInMs: Int = PREPARATION_MS.toInt(),
    )

    data class CommandState(val commandId: UUID, val phase: Phase)

    /**
     * replyTo picks which of snapshot, preparation or command is used, and encode requires that
     * one to be non-null whenever a payload is written.
     */
    data class Reply(
        val id: UUID,
        val replyTo: Kind,
        val code: Code,
        val snapshot: Snapshot? = null,
        val preparation: Preparation? = null,
        val command: CommandState? = null,
    )

    fun encode(request: Request): ByteArray = output {
        header(it, request.kind.wire, request.id)
        /**
         * After the header, STATUS has no body and RESULT carries only commandId. PREPARE and
         * LIVE_STATUS start with binding and VIN, while COMMAND puts commandId before binding and
         * VIN.
         */
        when (request) {
            is Status -> Unit
            is LiveStatus -> {
                it.binding(request.binding)
                it.vin(request.vin)
                it.boolean(request.confirmed)
            }
            is Prepare -> {
                it.binding(request.binding)
                it.vin(request.vin)
                it.writeByte(request.action.wire)
            }
            is Command -> {
                it.uuid(request.commandId)
                it.binding(request.binding)
                it.vin(request.vin)
                it.writeByte(request.action.wire)
                it.boolean(request.confirmed)
            }
            is Result -> it.uuid(request.commandId)
        }
    }

    fun decodeRequest(path: String, bytes: ByteArray): Request? = input(bytes) {
        // A wrong magic number or any version other than 1 throws, which input turns into null.
        require(it.readInt() == MAGIC && it.readUnsignedByte() == 1)
        val kind = it.enum(Kind.entries) { kind -> kind.wire }
        // A type byte that disagrees with the arrival path is rejected; for example, COMMAND bytes
        // delivered on the status path return null.
        require(kind.path == path)
        val id = it.uuid()
        when (kind) {
            Kind.STATUS -> Status(id)
            Kind.LIVE_STATUS, Kind.WAKE_LIVE_STATUS ->
                LiveStatus(id, it.binding(), it.vin(), it.boolean(), kind == Kind.WAKE_LIVE_STATUS)
            Kind.PREPARE -> Prepare(id, it.binding(), it.vin(), it.enum(Action.entries) { action -> action.wire })
            Kind.COMMAND -> Command(
                id = id,
                commandId = it.uuid(),
                binding = it.binding(),
                vin = it.vin(),
                action = it.enum(Action.entries) { action -> action.wire },
                confirmed = it.boolean(),
            )
            Kind.RESULT -> Result(id, it.uuid())
        }
    }

    fun encode(reply: Reply): ByteArray = output {
        // Replies use type byte 0x05 in the header. The kind being answered follows as its own
        // byte, then the code byte.
        header(it, 0x05, reply.id)
        it.writeByte(reply.replyTo.wire)
        it.writeByte(reply.code.wire)
        when (reply.replyTo) {
            // Non-OK status replies end right after the code byte.
            Kind.STATUS, Kind.LIVE_STATUS, Kind.WAKE_LIVE_STATUS -> if (reply.code == Code.OK) {
                val snapshot = requireNotNull(reply.snapshot)
                it.binding(snapshot.binding)
                it.vin(snapshot.vin)
                it.text(snapshot.vehicleName, 80)
                it.writeByte(snapshot.freshness.wire)
                // Each optional field is a presence byte (0 or 1), followed by the value only when
                // present. A null battery therefore takes one byte and a present one takes five.
                it.nullable(snapshot.receivedAtMs) { value ->
                    require(value >= 0)
                    writeLong(value)
                }
                it.nullable(snapshot.batteryPercent) { value ->
                    require(value in 0..100)
                    writeInt(value)
                }
                it.nullable(snapshot.rangeKm) { value ->
                    require(value.isFinite() && value >= 0)
                    writeDouble(value)
                }
                it.nullable(snapshot.locked) { value -> boolean(value) }
                it.writeByte(snapshot.charging.wire)
                it.writeByte(snapshot.gear.wire)
            }
            Kind.PREPARE -> if (reply.code == Code.OK) {
                val preparation = requireNotNull(reply.preparation)
                it.uuid(preparation.commandId)
                it.binding(preparation.binding)
                it.vin(preparation.vin)
                it.writeByte(preparation.action.wire)
                // Checked after the earlier fields are already written. A failure throws out of
                // output, so no partial message is returned.
                require(preparation.expiresInMs in 1..PREPARATION_MS.toInt())
                it.writeInt(preparation.expiresInMs)
            }
            // Command and result replies always carry commandId and phase, even when code is not
            // OK.
            Kind.COMMAND, Kind.RESULT -> {
                val command = requireNotNull(reply.command)
                it.uuid(command.commandId)
                it.writeByte(command.phase.wire)
                // OK pairs only with RUNNING or SUCCEEDED. For example, REJECTED with OK throws,
                // and so does SUCCEEDED with RESULT_UNKNOWN.
                require((reply.code == Code.OK) == (command.phase == Phase.RUNNING || command.phase == Phase.SUCCEEDED))
            }
        }
    }

    fun decodeReply(path: String, bytes: ByteArray): Reply? = input(bytes) {
        // Reply bytes are accepted only on RESPONSE_PATH, and the 0x05 type byte is then checked
        // on its own.
        require(path == RESPONSE_PATH && it.readInt() == MAGIC && it.readUnsignedByte() == 1)
        require(it.readUnsignedByte() == 0x05)
        val id = it.uuid()
        val replyTo = it.enum(Kind.entries) { kind -> kind.wire }
        val code = it.enum(Code.entries) { value -> value.wire }
        when (replyTo) {
            // Named arguments are evaluated in source order, so the Snapshot fields are read in
            // exactly the order encode writes them.
            Kind.STATUS, Kind.LIVE_STATUS, Kind.WAKE_LIVE_STATUS -> if (code != Code.OK) Reply(id, replyTo, code)
            else Reply(
                id = id,
                replyTo = replyTo,
                code = code,
                snapshot = Snapshot(
                    binding = it.binding(),
                    vin = it.vin(),
                    vehicleName = it.text(80),
                    freshness = it.enum(Freshness.entries) { value -> value.wire },
                    receivedAtMs = it.nullable { input -> input.readLong().also { time -> require(time >= 0) } },
                    batteryPercent = it.nullable { input -> input.readInt().also { percent -> require(percent in 0..100) } },
                    rangeKm = it.nullable { input -> input.readDouble().also { range -> require(range.isFinite() && range >= 0) } },
                    locked = it.nullable { input -> input.boolean() },
                    charging = it.enum(Charging.entries) { value -> value.wire },
                    gear = it.enum(Gear.entries) { value -> value.wire },
                ),
            )
            // A non-OK prepare reply has no preparation, and any bytes after the code make input
            // reject it.
            Kind.PREPARE -> if (code != Code.OK) Reply(id, replyTo, code) else Reply(
                id = id,
                replyTo = replyTo,
                code = code,
                preparation = Preparation(
                    commandId = it.uuid(),
                    binding = it.binding(),
                    vin = it.vin(),
                    action = it.enum(Action.entries) { action -> action.wire },
                    expiresInMs = it.readInt().also { expiry -> require(expiry in 1..PREPARATION_MS.toInt()) },
                ),
            )
            Kind.COMMAND, Kind.RESULT -> {
                val state = CommandState(it.uuid(), it.enum(Phase.entries) { value -> value.wire })
                // Applies the same code/phase rule as encode, so an inconsistent reply decodes to
                // null instead of a Reply.
                require((code == Code.OK) == (state.phase == Phase.RUNNING || state.phase == Phase.SUCCEEDED))
                Reply(id, replyTo, code, command = state)
            }
        }
    }

    /**
     * binding() and vin() apply these checks on both write and read, so invalid values never reach
     * or leave the wire.
     */
    fun validBinding(value: String): Boolean = value.matches(bindingPattern)
    fun validVin(value: String): Boolean = value.matches(vinPattern)

    /**
     * Writes 4 + 1 + 1 + 16 = 22 bytes, the minimum size that input accepts.
     */
    private fun header(output: DataOutputStream, kind: Int, id: UUID) {
        output.writeInt(MAGIC)
        output.writeByte(1)
        output.writeByte(kind)
        output.uuid(id)
    }

    /**
     * Writes the high 64 bits first, then the low; the reader rebuilds the UUID in the same order.
     */
    private fun DataOutputStream.uuid(value: UUID) {
        writeLong(value.mostSignificantBits)
        writeLong(value.leastSignificantBits)
    }

    private fun DataInputStream.uuid(): UUID = UUID(readLong(), readLong())
    private fun DataOutputStream.boolean(value: Boolean) = writeByte(if (value) 1 else 0)
    /**
     * Any byte other than 0 or 1 fails, so a flag byte of 2 makes the whole message decode to
     * null.
     */
    private fun DataInputStream.boolean(): Boolean = readUnsignedByte().also { require(it in 0..1) } == 1

    private fun DataOutputStream.binding(value: String) {
        require(validBinding(value))
        text(value, 64)
    }

    private fun DataInputStream.binding(): String = text(64).also { require(validBinding(it)) }
    private fun DataOutputStream.vin(value: String) {
        require(validVin(value))
        text(value, 64)
    }

    private fun DataInputStream.vin(): String = text(64).also { require(validVin(it)) }

    /**
     * The length prefix is an unsigned short counting UTF-8 bytes. maxCharacters counts UTF-16
     * chars, and control characters such as a newline are refused.
     */
    private fun DataOutputStream.text(value: String, maxCharacters: Int) {
        require(value.length <= maxCharacters && value.all { !it.isISOControl() })
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 4 * maxCharacters)
        writeShort(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.text(maxCharacters: Int): String {
        val length = readUnsignedShort()
        // Checks the length against the four-bytes-per-character cap (256 for a 64-char field, 320
        // for the 80-char name) and against the remaining bytes. A prefix longer than the message
        // therefore fails before the buffer is allocated.
        require(length <= 4 * maxCharacters && length <= available())
        val bytes = ByteArray(length).also { readFully(it) }
        // Strict decoding: malformed UTF-8 fails instead of being replaced.
        val decoded = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        // Rechecked after decoding, since the byte cap alone allows up to four times as many bytes
        // as characters.
        require(decoded.length <= maxCharacters)
        require(decoded.all { !it.isISOControl() })
        return decoded
    }

    /**
     * The presence flag is written even for null values, matching the reader's flag-then-value
     * order.
     */
    private inline fun <T : Any> DataOutputStream.nullable(value: T?, write: DataOutputStream.(T) -> Unit) {
        boolean(value != null)
        if (value != null) write(value)
    }

    private inline fun <T : Any> DataInputStream.nullable(read: (DataInputStream) -> T): T? =
        if (boolean()) read(this) else null

    /**
     * Finds the entry by a linear search on wire value. An unknown byte gives null, and
     * requireNotNull turns that into IllegalArgumentException.
     */
    private fun <T> DataInputStream.enum(values: List<T>, wire: (T) -> Int): T {
        val value = readUnsignedByte()
        return requireNotNull(values.firstOrNull { wire(it) == value })
    }

    /**
     * use closes the stream before the bytes are taken. Output over 8192 bytes throws rather than
     * being truncated.
     */
    private inline fun output(build: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(build)
        return bytes.toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    private inline fun <T> input(bytes: ByteArray, parse: (DataInputStream) -> T): T? {
        // The shortest valid message is the header: magic, version, type and id.
        if (bytes.size !in 22..MAX_BYTES) return null
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use {
                // Rejects any bytes left after the parsed fields, so a message must be consumed
                // exactly.
                parse(it).also { _ -> require(it.available() == 0) }
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
