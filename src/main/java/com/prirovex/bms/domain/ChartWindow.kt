package com.prirovex.bms.domain

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The voltage window the cell chart plots: it follows the actual live cell voltages (derived from
 * their average + the worst highest/lowest cell) in 10 mV steps, so bars are compared against each
 * other instead of against a fixed scale — small differences read clearly. Pure presentation
 * scaling; never a technical threshold.
 */
data class ChartWindow(val low: Double, val high: Double) {
    /**
     * Readings outside the window clamp to 0 or 1 instead of overflowing the bar.
     */
    fun fraction(volts: Double): Float =
        ((volts - low) / (high - low)).coerceIn(0.0, 1.0).toFloat()

    companion object {
        private const val STEP_MV = 10          // round to the nearest 10 mV
        private const val MIN_HALF_MV = 20      // never narrower than ±20 mV around the average
        private const val HEADROOM = 1.2        // keep the worst cell at most ~83 % of the way out

        fun around(stats: CellStats): ChartWindow {
            val avgMv = (stats.average * 1000.0 / STEP_MV).roundToInt() * STEP_MV
            val devMv = max(
                stats.highest * 1000.0 - avgMv,
                avgMv - stats.lowest * 1000.0,
            )
            // Half-width is the worst deviation plus 20 %, rounded up to 10 mV, at least 20 mV.
            // For example, average 3.347 V rounds to 3350 mV, highest 3.372 V gives a deviation of
            // 22, times 1.2 is 26.4, so the half-width is 30 and the window is 3.320–3.380 V.
            val halfMv = max(MIN_HALF_MV, ceil(devMv * HEADROOM / STEP_MV).toInt() * STEP_MV)
            return ChartWindow((avgMv - halfMv) / 1000.0, (avgMv + halfMv) / 1000.0)
        }
    }
}
