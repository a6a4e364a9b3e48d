/*
 * Tests TeslaWire in three ways. Fields encoded with bytes and integer must parse back, with
 * nested messages read through child. Malformed input must throw IllegalArgumentException. Frames
 * must rebuild framed payloads fed in arbitrary chunks.
 */
package kr.daldezo.volt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TeslaWireTest {
    @Test
    fun fieldsRoundTripAndLastOccurrenceWins() {
        val inner = TeslaWire.bytes(1, "VOLT".toByteArray()) + TeslaWire.integer(2, 7)
        // Field 3 appears twice, first with 1 and then with 300, and the parser keeps the later
        // value.
        val message = TeslaWire.integer(3, 1) + TeslaWire.bytes(4, inner) + TeslaWire.integer(3, 300)
        val fields = TeslaWire.parse(message)
        assertEquals(300L, TeslaWire.integer(fields, 3))
        assertEquals("VOLT", TeslaWire.text(TeslaWire.child(fields, 4), 1))
        assertEquals(7.0, TeslaWire.real(TeslaWire.child(fields, 4), 2)!!, 0.0)
        // Field 3 holds an integer, so data gives null, and an absent field number yields an empty
        // child.
        assertNull(TeslaWire.data(fields, 3))
        assertTrue(TeslaWire.child(fields, 9).isEmpty())
    }

    @Test
    fun malformedInputIsRejected() {
        // Truncated length-delimited field, group wire type 3, and field number 0.
        listOf(byteArrayOf(0x0a, 0x05, 0x01), byteArrayOf(0x0b), byteArrayOf(0x00, 0x01)).forEach {
            assertThrows(IllegalArgumentException::class.java) { TeslaWire.parse(it) }
        }
    }

    @Test
    fun framesReassembleAcrossFragmentsAndRejectBadHeaders() {
        val one = TeslaWire.frame(byteArrayOf(1, 2, 3))
        val two = TeslaWire.frame(ByteArray(300) { 9 })
        val stream = one + two
        val frames = TeslaWire.Frames()
        // The first 4 bytes hold no complete frame, so nothing is returned yet. The remaining
        // bytes complete both frames, which come out in order, including the 300-byte one.
        assertTrue(frames.feed(stream.copyOfRange(0, 4)).isEmpty())
        val out = frames.feed(stream.copyOfRange(4, stream.size))
        assertEquals(2, out.size)
        assertArrayEquals(byteArrayOf(1, 2, 3), out[0])
        assertEquals(300, out[1].size)
        assertThrows(IllegalArgumentException::class.java) { frames.feed(byteArrayOf(0, 0)) }
    }
}
