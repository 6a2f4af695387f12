/*
 * Tests the JBD wire format: request encoding, JbdFrameAssembler's handling of split, joined and
 * faulty input, and JbdParser's register layouts. The top-level reply helper builds a board's
 * reply, with optional faults, and because it is internal, JbdDriverTest in the same package uses
 * it as well. Each assembler test feeds raw bytes and then sorts the returned events into
 * completed frames and rejection reasons.
 */
package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.domain.Protection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each int is truncated to a byte, so values such as 0xDD fit.
 */
private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** A reply as a board sends it: DD, register, status, length, data, checksum, 77. */
internal fun reply(register: Int, data: ByteArray, status: Int = 0, end: Int = 0x77, checksumFix: Int = 0): ByteArray {
    // The sum covers status, length and the unsigned data bytes, but not the DD marker or the
    // register.
    val sum = status + data.size + data.sumOf { it.toInt() and 0xFF }
    // The checksum is 0x10000 minus the sum, kept to 16 bits, and checksumFix skews it to make a
    // bad one. Example: "JBD" gives 74+66+68+3 = 211, and 65536 - 211 = 0xFF2D.
    val checksum = (0x10000 - sum + checksumFix) and 0xFFFF
    // The checksum goes high byte first, followed by the end marker.
    return bytes(0xDD, register, status, data.size) + data + bytes(checksum shr 8, checksum and 0xFF, end)
}

/** Job 11: requests, the frame assembler and the register layouts. */
class JbdProtocolTest {
    private fun frames(events: List<JbdFrameEvent>) = events.filterIsInstance<JbdFrameEvent.Frame>().map { it.response }
    private fun rejections(events: List<JbdFrameEvent>) = events.filterIsInstance<JbdFrameEvent.Rejected>().map { it.reason }

    @Test
    fun requestsCarryTheChecksumOfRegisterAndLength() {
        // With register 3 and length 0, the checksum is 0x10000 - 3 = 0xFFFD, sent as FF FD.
        assertArrayEquals(bytes(0xDD, 0xA5, 0x03, 0x00, 0xFF, 0xFD, 0x77), JbdRequest.BASIC_INFO.encode())
        assertArrayEquals(bytes(0xDD, 0xA5, 0x04, 0x00, 0xFF, 0xFC, 0x77), JbdRequest.CELL_VOLTAGES.encode())
        assertArrayEquals(bytes(0xDD, 0xA5, 0x05, 0x00, 0xFF, 0xFB, 0x77), JbdRequest.HARDWARE.encode())
    }

    @Test
    fun aReplySplitOverNotificationsIsAssembledAndTwoInOneChunkBothComeThrough() {
        val cells = reply(0x04, bytes(0x0C, 0xF0, 0x0C, 0xF6, 0x0D, 0x11, 0x0C, 0xE5))
        val assembler = JbdFrameAssembler()
        // Three bytes are only part of the header, so no event comes out yet.
        assertTrue(assembler.feed(cells.copyOfRange(0, 3)).isEmpty())
        assertTrue(assembler.feed(cells.copyOfRange(3, 9)).isEmpty())
        // The rest completes exactly one frame, assembled from all three feeds.
        val done = frames(assembler.feed(cells.copyOfRange(9, cells.size))).single()
        assertEquals(0x04, done.register)
        // 0x0D11 is 3345 and 0x0CE5 is 3301, with each two-byte cell value in millivolts.
        assertEquals(listOf(3.312, 3.318, 3.345, 3.301), JbdParser.cellVoltages(done.data))

        val name = reply(0x05, "JBD".toByteArray())
        // Two whole frames in one chunk come out in order.
        assertEquals(listOf(0x04, 0x05), frames(assembler.feed(cells + name)).map { it.register })
    }

    @Test
    fun eachFaultIsRejectedAndTheFrameAfterItStillComesThrough() {
        val good = reply(0x05, "SP04S034".toByteArray())
        // The faults are: bytes not starting with DD, an end byte of 0x78, a checksum off by one,
        // and status 0x80.
        val faults = mapOf(
            bytes(0x01, 0x77, 0x00) to JbdRejection.GARBAGE,
            reply(0x03, bytes(1, 2, 3), end = 0x78) to JbdRejection.BAD_END,
            reply(0x03, bytes(1, 2, 3), checksumFix = 1) to JbdRejection.BAD_CHECKSUM,
            reply(0x03, ByteArray(0), status = 0x80) to JbdRejection.ERROR_STATUS,
        )
        for ((fault, reason) in faults) {
            // A fresh assembler per fault shows that the good frame after the fault is still
            // recovered.
            val events = JbdFrameAssembler().feed(fault + good)
            assertEquals(listOf(reason), rejections(events))
            assertEquals("SP04S034", JbdParser.hardwareName(frames(events).single().data))
        }
    }

    @Test
    fun basicInfoDecodesByTheRegisterLayout() {
        val data = bytes(
            0x14, 0x6E, // 0: 52.30 V
            0xFF, 0x38, // 2: −2.00 A
            0x27, 0x10, // 4: 100.00 Ah remaining
            0x4E, 0x20, // 6: 200.00 Ah nominal
            0x00, 0x2A, // 8: 42 cycles
            0x31, 0x21, // 10: production date
            0x00, 0x05, // 12: cells 0 and 2 balancing
            0x00, 0x01, // 14: cell 16 balancing
            0x04, 0x01, // 16: cell overvoltage and short circuit
            0x27, // 18: software version
            0x4D, // 19: 77 %
            0x02, // 20: discharge switch on, charge off
            0x10, // 21: 16 cells
            0x02, // 22: two probes
            0x0B, 0xA5, // 2981: 25.0 °C
            0x0A, 0x9B, // 2715: −1.6 °C
        )
        // The current 0xFF38 is signed, -200, which reads as -2.00 A, and nominal capacity 0x4E20
        // is 20000, which reads as 200.00 Ah.
        val info = JbdParser.basicInfo(data)
        assertEquals(52.30, info.packVoltage, 1e-9)
        assertEquals(-2.00, info.current, 1e-9)
        assertEquals(200.0, info.nominalCapacityAh, 1e-9)
        assertEquals(42, info.cycleCount)
        // The second balancing word continues the bits, so its bit 0 is cell 16.
        assertEquals(setOf(0, 2, 16), info.balancingCells)
        assertEquals(listOf(Protection.CELL_OVERVOLTAGE, Protection.SHORT_CIRCUIT), info.protections)
        assertEquals(77, info.soc)
        assertEquals(false to true, info.chargeMosOn to info.dischargeMosOn)
        assertEquals(16, info.cellCount)
        // The temperatures 2981 and 2715 decode as tenths of a kelvin minus 273.1: (2981 - 2731) /
        // 10 = 25.0.
        assertEquals(listOf(25.0, -1.6), info.temperatures)

        // Balancing flags for cells the 0x04 reply didn't report are dropped.
        val snapshot = JbdParser.snapshot(info, List(4) { 3.3 }, 1L)
        // Cell 16 is dropped because only four cell voltages were given.
        assertEquals(setOf(0, 2), snapshot.balancingCells)
        assertEquals(42, snapshot.cycleCount)
    }

    @Test
    fun payloadsTooShortForTheirLayoutThrow() {
        // 22 bytes stop short of byte 22, which holds the probe count.
        assertThrows(JbdFormatException::class.java) { JbdParser.basicInfo(ByteArray(22)) }
        // Declares three probes but carries one.
        assertThrows(JbdFormatException::class.java) { JbdParser.basicInfo(ByteArray(22) + bytes(3, 0x0B, 0xA5)) }
        assertThrows(JbdFormatException::class.java) { JbdParser.cellVoltages(ByteArray(3)) }
        // The leading space and the trailing 0x00 and 0x0A are removed from the name.
        assertEquals("SP04S034", JbdParser.hardwareName(bytes(0x20) + "SP04S034".toByteArray() + bytes(0x00, 0x0A)))
    }
}
