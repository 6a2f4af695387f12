package com.prirovex.bms.domain

/**
 * The safe voltage band for one cell; readings outside it count as out of range.
 */
object CellLimits {
    const val MIN_V = 2.8
    const val MAX_V = 4.25
    /**
     * Both bounds are exclusive, so exactly 2.8 V or 4.25 V is in range.
     */
    fun isOutOfRange(volts: Double) = volts < MIN_V || volts > MAX_V
}
