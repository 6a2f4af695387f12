/*
 * Sets four cell voltages and a balance mask, then checks how the Cells tab marks and summarises
 * them.
 */
package com.prirovex.bms.jobs

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 7: each cell as a bar, highest, lowest, balancing and out-of-range cells marked. */
class CellsTest : AppTest() {
    /**
     * Matches one node whose text holds the voltage and every tag, so a tag shown on another row
     * does not count.
     */
    private fun row(volts: String, vararg tags: String) =
        tags.fold(hasText(volts)) { matcher, tag -> matcher and hasText(tag) }

    @Test
    fun cellsAreMarkedAndSummarised() {
        board.cells = listOf(3.310, 3.400, 3.305, 2.700)
        // Bit 1 marks the second cell, 3.400 V, as balancing; the spread is 3.400 − 2.700 = 700
        // mV.
        board.balanceBits = 0b0010
        launchConnected()
        tap("Cells")
        waitFor(row("3.400 V", "Highest", "Balancing"))
        waitFor(row("2.700 V", "Lowest", "Out of range"))
        waitFor(row("3.310 V"))
        assertFalse(shown(row("3.310 V", "Balancing")) || shown(row("3.305 V", "Out of range")))
        waitFor(row("Highest", "Cell 2"))
        waitFor(row("Lowest", "Cell 4"))
        waitFor("Average")
        waitFor("700 mV")
    }
}
