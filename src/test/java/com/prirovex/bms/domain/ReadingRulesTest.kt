/*
 * Pins the thresholds and tie rules of the domain's reading helpers, JbdBrand's advertisement
 * matching and LinkKeeper's reconnect backoff, using plain JUnit with no Android runner.
 */
package com.prirovex.bms.domain

import com.prirovex.bms.ble.LinkKeeper
import com.prirovex.bms.drivers.jbd.JbdBrand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live screens, the scan list and the link keeper rest on. */
class ReadingRulesTest {
    @Test
    fun cellStatsKeepTheFirstOfEqualCellsAndNeedCells() {
        // Both 3.35 values sit at indices 1 and 2, and both 3.30 values at 0 and 3, so the first
        // of each wins and the result is highest 1 and lowest 0.
        val stats = CellStats.of(listOf(3.30, 3.35, 3.35, 3.30))!!
        assertEquals(1 to 0, stats.highestIndex to stats.lowestIndex)
        assertEquals(0.05, stats.spread, 1e-9)
        // With no cells there are no statistics, so the result is null rather than a zero-filled
        // value.
        assertNull(CellStats.of(emptyList()))
    }

    @Test
    fun theChartWindowFollowsTheCellsAndClamps() {
        // The worked example: average 3.347 V, highest 3.372 V.
        val window = ChartWindow.around(CellStats(0, 3.372, 1, 3.340, 3.347))
        assertEquals(3.320, window.low, 1e-9)
        assertEquals(3.380, window.high, 1e-9)
        // Voltages outside the window clamp to 0 and 1 instead of leaving the chart.
        assertEquals(0f, window.fraction(3.0))
        assertEquals(1f, window.fraction(3.5))
        // Never narrower than ±20 mV around the average.
        val flat = ChartWindow.around(CellStats.of(listOf(3.300, 3.301))!!)
        assertEquals(3.280 to 3.320, flat.low to flat.high)
    }

    @Test
    fun thresholdsSitOnTheirDocumentedSide() {
        // The 0.2 boundary counts on both sides: 0.2 charges, -0.2 discharges, and -0.19 stays
        // idle.
        assertEquals(CurrentFlow.CHARGING, CurrentFlow.of(0.2))
        assertEquals(CurrentFlow.IDLE, CurrentFlow.of(-0.19))
        assertEquals(CurrentFlow.DISCHARGING, CurrentFlow.of(-0.2))
        // 45.0 is still normal, so warm starts only above 45, and hot starts above 50.
        assertEquals(TemperatureLevel.NORMAL, TemperatureLimits.level(45.0))
        assertEquals(TemperatureLevel.WARM, TemperatureLimits.level(45.1))
        assertEquals(TemperatureLevel.HOT, TemperatureLimits.level(50.1))
        // The range 2.8 to 4.25 is inclusive, and values just outside it are flagged.
        assertFalse(CellLimits.isOutOfRange(2.8) || CellLimits.isOutOfRange(4.25))
        assertTrue(CellLimits.isOutOfRange(2.79) && CellLimits.isOutOfRange(4.26))
    }

    @Test
    fun jbdBoardsAreRecognisedByServiceOrByANamePrefix() {
        fun ad(name: String?, services: List<String> = emptyList()) = Advertisement(name, "C8:47:8C:10:22:01", -60, services)
        // The service UUID alone is enough to match, even with no name.
        assertTrue(JbdBrand.matches(ad(null, listOf("0000ff00-0000-1000-8000-00805f9b34fb"))))
        // Leading spaces are ignored before the prefix check, and the Xiaoxiang case below shows
        // the check ignores case.
        assertTrue(JbdBrand.matches(ad("  SP04S034")))
        assertTrue(JbdBrand.matches(ad("Xiaoxiang 4S")))
        assertFalse(JbdBrand.matches(ad("SP4S")))
        assertFalse(JbdBrand.matches(ad("my jbd")))
    }

    @Test
    fun reconnectsBackOffUpTo15Seconds() {
        // Each delay doubles from 1 s, and the 5th, which would be 16 s, is capped at 15 s.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 15_000L), (1..6).map(LinkKeeper::backoffMs))
    }
}
