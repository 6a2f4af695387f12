/*
 * Reduces a list of cell voltages to its highest and lowest cell, with their indices, and the
 * mean; an empty list yields null.
 */
package com.prirovex.bms.domain

/** Per-cell summary of one reading. */
data class CellStats(
    val highestIndex: Int,
    val highest: Double,
    val lowestIndex: Int,
    val lowest: Double,
    val average: Double,
) {
    /** Raw spread of the reported cell voltages. */
    val spread: Double get() = highest - lowest

    companion object {
        fun of(cells: List<Double>): CellStats? {
            if (cells.isEmpty()) return null
            // On ties maxBy and minBy keep the first index, so [3.30, 3.31, 3.31] gives
            // highestIndex 1.
            val high = cells.indices.maxBy { cells[it] }
            val low = cells.indices.minBy { cells[it] }
            return CellStats(
                highestIndex = high,
                highest = cells[high],
                lowestIndex = low,
                lowest = cells[low],
                average = cells.average(),
            )
        }
    }
}
