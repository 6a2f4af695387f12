package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.Protection
import com.prirovex.bms.domain.TemperatureReading

/**
 * Turns JBD register-0x03 (basic info) and 0x04 (cell voltages) frames into the
 * shared [BmsSnapshot].
 */
object JbdParser {

    /** Size of the 0x03 payload with no temperature probes. */
    private const val BASIC_FIXED_SIZE = 23

    /**
     * Temperatures arrive in tenths of a kelvin, so raw 2981 gives (2981 - 2731) / 10 = 25.0 °C.
     */
    private const val KELVIN_OFFSET = 2731

    /** 0x03 protection bit order, bit 0 = [Protection.CELL_OVERVOLTAGE]. */
    private val PROTECTION_BITS = listOf(
        Protection.CELL_OVERVOLTAGE,        // bit 0
        Protection.CELL_UNDERVOLTAGE,       // bit 1
        Protection.PACK_OVERVOLTAGE,        // bit 2
        Protection.PACK_UNDERVOLTAGE,       // bit 3
        Protection.CHARGE_OVER_TEMPERATURE, // bit 4
        Protection.CHARGE_UNDER_TEMPERATURE, // bit 5
        Protection.DISCHARGE_OVER_TEMPERATURE, // bit 6
        Protection.DISCHARGE_UNDER_TEMPERATURE, // bit 7
        Protection.CHARGE_OVERCURRENT,      // bit 8
        Protection.DISCHARGE_OVERCURRENT,   // bit 9
        Protection.SHORT_CIRCUIT,           // bit 10
        Protection.FRONT_END_IC_ERROR,      // bit 11
        Protection.MOS_SOFTWARE_LOCK,       // bit 12
    )

    /**
     * Throws JbdFormatException if the payload is under 23 bytes or too short for the probe count
     * it declares.
     */
    fun basicInfo(data: ByteArray): JbdBasicInfo {
        if (data.size < BASIC_FIXED_SIZE) {
            throw JbdFormatException("Basic info has ${data.size} bytes; at least $BASIC_FIXED_SIZE expected")
        }
        // Byte 22 is the probe count, and each probe adds a two-byte word from offset 23, so three
        // probes need 29 bytes.
        val probeCount = data.u8(22)
        if (data.size < BASIC_FIXED_SIZE + 2 * probeCount) {
            throw JbdFormatException("Basic info has ${data.size} bytes; too short for $probeCount temperatures")
        }

        // The word at 12 supplies cells 0 to 15 and the word at 14 supplies cells 16 to 31.
        val balanceBits = (data.u16(14) shl 16) or data.u16(12)
        val fetMask = data.u8(20)
        // Voltage and capacities are in hundredths, so raw 5230 gives 52.30. Current is signed, so
        // raw 0xFF38 gives -2.00.
        return JbdBasicInfo(
            packVoltage = data.u16(0) / 100.0,
            current = data.s16(2) / 100.0,
            remainingCapacityAh = data.u16(4) / 100.0,
            nominalCapacityAh = data.u16(6) / 100.0,
            cycleCount = data.u16(8),
            productionDate = data.u16(10),
            balancingCells = (0 until 32).filter { (balanceBits ushr it) and 1 == 1 }.toSet(),
            protectionBits = data.u16(16),
            softwareVersion = data.u8(18),
            soc = data.u8(19),
            chargeMosOn = fetMask and 0x01 != 0,
            dischargeMosOn = fetMask and 0x02 != 0,
            cellCount = data.u8(21),
            temperatures = List(probeCount) { (data.u16(BASIC_FIXED_SIZE + 2 * it) - KELVIN_OFFSET) / 10.0 },
        )
    }

    /** 0x04 payload: one big-endian millivolt word per cell. */
    fun cellVoltages(data: ByteArray): List<Double> {
        // An empty payload is accepted and yields no cells.
        if (data.size % 2 != 0) {
            throw JbdFormatException("Cell voltages have an odd length (${data.size} bytes)")
        }
        // Raw 3312 gives 3.312 V.
        return List(data.size / 2) { data.u16(2 * it) / 1000.0 }
    }

    /** 0x05 payload — the hardware name as printable ASCII, surrounding whitespace trimmed. */
    fun hardwareName(data: ByteArray): String =
        String(data, Charsets.US_ASCII)
            .filter { it.code >= 0x20 && it.code < 0x7F }
            .trim()

    /** Decodes the 0x03 protection word into the active faults, in bit order. */
    fun protections(bits: Int): List<Protection> =
        PROTECTION_BITS.filterIndexed { index, _ -> (bits ushr index) and 1 == 1 }

    /** Combines a basic-info block and the cell voltages into one snapshot. */
    fun snapshot(basic: JbdBasicInfo, cells: List<Double>, timestamp: Long): BmsSnapshot {
        // Drop balancing flags for cells the 0x04 frame did not report.
        val balancing = basic.balancingCells.filter { it < cells.size }.toSet()
        return BmsSnapshot(
            packVoltage = basic.packVoltage,
            current = basic.current,
            soc = basic.soc,
            cycleCount = basic.cycleCount,
            cellVoltages = cells,
            balancingCells = balancing,
            temperatures = basic.temperatures.mapIndexed { index, celsius ->
                TemperatureReading("T${index + 1}", celsius)
            },
            chargeMosOn = basic.chargeMosOn,
            dischargeMosOn = basic.dischargeMosOn,
            heaterOn = null,
            protections = basic.protections,
            cellCount = basic.cellCount,
            timestamp = timestamp,
        )
    }

    /**
     * Masking with 0xFF stops sign extension, so byte 0x9C reads as 156 rather than -100.
     */
    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF
    private fun ByteArray.u16(offset: Int): Int = (u8(offset) shl 8) or u8(offset + 1)
    /**
     * Reads the big-endian word and reinterprets it as two's complement, so 0xFF38 gives -200.
     */
    private fun ByteArray.s16(offset: Int): Int = u16(offset).toShort().toInt()
}
