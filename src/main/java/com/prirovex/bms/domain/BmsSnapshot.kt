package com.prirovex.bms.domain

/**
 * One fully-decoded reading from the pack.
 */
data class BmsSnapshot(
    val packVoltage: Double,
    val current: Double,
    val soc: Int,
    val cycleCount: Int,
    val cellVoltages: List<Double>,
    val balancingCells: Set<Int>,
    val temperatures: List<TemperatureReading>,
    val chargeMosOn: Boolean,
    val dischargeMosOn: Boolean,
    val heaterOn: Boolean?,
    val protections: List<Protection>,
    val cellCount: Int,
    val timestamp: Long,
) {
    /** Instantaneous power in W (negative while discharging). */
    val power: Double get() = packVoltage * current

    /** Charging / discharging / idle, derived with a small idle window. */
    val flow: CurrentFlow get() = CurrentFlow.of(current)
}
