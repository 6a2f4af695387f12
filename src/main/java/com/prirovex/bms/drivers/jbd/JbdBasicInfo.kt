/*
 * Holds one decoded JBD basic-information frame as plain values. The raw protection bitmask is
 * kept as-is and is only turned into Protection entries when read.
 */
package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.domain.Protection

/** Decoded basic information reported by a JBD pack. */
data class JbdBasicInfo(
    val packVoltage: Double,
    val current: Double,
    val remainingCapacityAh: Double,
    val nominalCapacityAh: Double,
    val cycleCount: Int,
    val productionDate: Int,
    val balancingCells: Set<Int>,
    val protectionBits: Int,
    val softwareVersion: Int,
    val soc: Int,
    val chargeMosOn: Boolean,
    val dischargeMosOn: Boolean,
    val cellCount: Int,
    val temperatures: List<Double>,
) {
    /**
     * Recomputed through JbdParser.protections on every access rather than stored, so it follows
     * protectionBits.
     */
    val protections: List<Protection> get() = JbdParser.protections(protectionBits)
}
