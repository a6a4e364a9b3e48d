/*
 * Encodes and decodes the protobuf wire format, and frames messages with a two-byte big-endian
 * length prefix. parse turns bytes into a flat list of Field values, and nested messages are
 * reparsed on demand through Field.fields. The lookup helpers take the last field with a given
 * number and check its wire type before returning a value. The encoders build single fields that
 * callers concatenate, and frame adds the prefix that Frames removes again. Frames keeps
 * unconsumed bytes between feed calls, and reset discards them. MAX_MESSAGE bounds every message,
 * field and frame.
 */
package kr.daldezo.volt

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object TeslaWire {
    const val MAX_MESSAGE = 4096

    /**
     * Varint and fixed fields carry value, and length-delimited fields carry bytes. A fixed32
     * value is zero-extended into the Long.
     */
    data class Field(
        val number: Int,
        val type: Int,
        val value: Long = 0,
        val bytes: ByteArray = ByteArray(0),
    ) {
        /**
         * Treats the bytes as an embedded message; this throws if they do not parse.
         */
        fun fields(): List<Field> = parse(bytes)

        fun text(): String = bytes.toString(Charsets.UTF_8)

        fun float(): Double = Float.fromBits(value.toInt()).toDouble()

        fun double(): Double = Double.fromBits(value)
    }

    fun parse(input: ByteArray): List<Field> {
        require(input.size <= MAX_MESSAGE)
        var at = 0

        fun varint(): Long {
            var shift = 0
            var result = 0L
            // Nine bytes give 63 bits, so a tenth byte is needed only for bit 63.
            repeat(10) {
                require(at < input.size)
                val byte = input[at++].toInt() and 0xff
                // The tenth byte may only carry the top bit of a 64-bit value
                require(shift != 63 || byte <= 1)
                result = result or ((byte and 0x7f).toLong() shl shift)
                // For example, 0xAC 0x02 gives 0x2C or (2 shl 7) = 300.
                if (byte and 0x80 == 0) return result
                shift += 7
            }
            error("invalid varint")
        }

        val fields = mutableListOf<Field>()
        while (at < input.size) {
            // More than 1024 fields in one message throws.
            require(fields.size < 1024)
            val tag = varint()
            // A tag is number shl 3 or type; for example, 0x12 is field 2 with wire type 2.
            val number = tag ushr 3
            require(number in 1..0x1fffffff)
            val type = (tag and 7L).toInt()
            // Group wire types 3 and 4 are rejected here.
            require(type in setOf(0, 1, 2, 5))
            fields += when (type) {
                0 -> Field(number.toInt(), type, value = varint())
                1, 5 -> {
                    val size = if (type == 1) 8 else 4
                    require(at + size <= input.size)
                    val buffer = ByteBuffer.wrap(input, at, size).order(ByteOrder.LITTLE_ENDIAN)
                    at += size
                    Field(
                        number.toInt(),
                        type,
                        value = if (type == 1) buffer.long else buffer.int.toLong() and 0xffffffffL,
                    )
                }
                2 -> {
                    val length = varint()
                    // The length is checked against the bytes that remain, so copyOfRange never
                    // reads past the input.
                    require(length in 0..MAX_MESSAGE && length <= input.size - at)
                    val value = input.copyOfRange(at, at + length.toInt())
                    at += length.toInt()
                    Field(number.toInt(), type, bytes = value)
                }
                else -> error("unsupported protobuf wire type")
            }
        }
        return fields
    }

    /**
     * When a number repeats, the last occurrence wins.
     */
    fun field(fields: List<Field>, number: Int): Field? = fields.lastOrNull { it.number == number }

    /**
     * A missing field gives an empty list rather than null.
     */
    fun child(fields: List<Field>, number: Int) = field(fields, number)?.fields().orEmpty()

    fun integer(fields: List<Field>, number: Int): Long? = field(fields, number)?.takeIf { it.type == 0 }?.value

    fun text(fields: List<Field>, number: Int): String? = field(fields, number)?.takeIf { it.type == 2 }?.text()

    fun data(fields: List<Field>, number: Int): ByteArray? = field(fields, number)?.takeIf { it.type == 2 }?.bytes

    /**
     * Accepts a varint, a fixed64 read as a double or a fixed32 read as a float. NaN, infinite
     * values and length-delimited fields give null.
     */
    fun real(fields: List<Field>, number: Int): Double? {
        val field = field(fields, number) ?: return null
        val value = when (field.type) {
            0 -> field.value.toDouble()
            1 -> field.double()
            5 -> field.float()
            else -> null
        }
        return value?.takeIf { it.isFinite() }
    }

    /**
     * The value is treated as unsigned, so a negative Long always takes ten bytes; 300 becomes
     * 0xAC 0x02.
     */
    private fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = value
        while (rest and 0x7f.inv().toLong() != 0L) {
            out.write(((rest.toInt() and 0x7f) or 0x80))
            rest = rest ushr 7
        }
        out.write(rest.toInt())
        return out.toByteArray()
    }

    fun bytes(number: Int, value: ByteArray): ByteArray {
        require(number in 1..0x1fffffff && value.size <= MAX_MESSAGE)
        // The tag uses wire type 2, followed by the varint length and then the raw bytes.
        return varint((number.toLong() shl 3) or 2L) + varint(value.size.toLong()) + value
    }

    fun integer(number: Int, value: Long): ByteArray {
        require(number in 1..0x1fffffff)
        // Wire type 0 leaves the low three tag bits zero.
        return varint(number.toLong() shl 3) + varint(value)
    }

    // Prefixes the message with its length as a big-endian 16-bit value
    fun frame(message: ByteArray): ByteArray {
        // 4096 fits in 16 bits; for example, a 300-byte message gets the prefix 0x01 0x2C.
        require(message.isNotEmpty() && message.size <= MAX_MESSAGE)
        return byteArrayOf((message.size ushr 8).toByte(), message.size.toByte()) + message
    }

    class Frames {
        private var pending = byteArrayOf()

        fun reset() {
            pending = byteArrayOf()
        }

        fun feed(fragment: ByteArray): List<ByteArray> {
            // Buffered plus new bytes may not exceed 8196; larger input throws.
            require(fragment.size <= MAX_MESSAGE + 2 && pending.size + fragment.size <= 8196)
            pending += fragment
            val messages = mutableListOf<ByteArray>()
            while (pending.size >= 2) {
                val size = ((pending[0].toInt() and 0xff) shl 8) or (pending[1].toInt() and 0xff)
                // A zero or oversized length throws while the bad prefix is still in pending, so
                // every later feed fails until reset is called.
                require(size in 1..MAX_MESSAGE)
                // An incomplete frame stays in pending until more bytes arrive.
                if (pending.size < size + 2) break
                messages += pending.copyOfRange(2, size + 2)
                pending = pending.copyOfRange(size + 2, pending.size)
            }
            return messages
        }
    }
}
