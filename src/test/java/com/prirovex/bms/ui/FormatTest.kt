/*
 * Checks the display formatters' rounding, signs and units.
 */
package com.prirovex.bms.ui

import com.prirovex.bms.data.TempUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun negativesTakeATypographicMinusUnlessTheyRoundToZero() {
        // Negative values use the typographic minus, but −0.004 rounds to 0.00 and shows no sign.
        assertEquals("−2.00", Format.current(-2.0))
        assertEquals("0.00", Format.current(-0.004))
        assertEquals("−1", Format.rssi(-1))
        assertEquals("52.30", Format.packVoltage(52.3))
    }

    @Test
    fun currentKeepsTwoPlacesBelowTenAmpsAndOneAbove() {
        // Below ten amps two decimals are kept, and at ten or above only one, so 12.34 shows as
        // 12.3.
        assertEquals("9.99", Format.current(9.994))
        assertEquals("12.3", Format.current(12.34))
        assertEquals("−12.3", Format.current(-12.34))
    }

    @Test
    fun powerIsUnsignedAndCellsShowMillivolts() {
        // Power drops the sign and rounds, so −104.6 W shows as 105; 0.0125 V shows as 13 mV.
        assertEquals("105", Format.power(-104.6))
        assertEquals("3.312", Format.cellVoltage(3.3124))
        assertEquals("13", Format.millivolts(0.0125))
    }

    @Test
    fun temperatureAndAgeCarryTheirUnits() {
        assertEquals("25.0 °C", Format.temperature(25.0, TempUnit.CELSIUS))
        assertEquals("77.0 °F", Format.temperature(25.0, TempUnit.FAHRENHEIT))
        // −20 °C × 9/5 + 32 = −4 °F; 185 s is 3 min 5 s, shown as 3 min.
        assertEquals("−4.0 °F", Format.temperature(-20.0, TempUnit.FAHRENHEIT))
        assertEquals("just now", Format.age(0))
        assertEquals("12 s ago", Format.age(12))
        assertEquals("3 min ago", Format.age(185))
    }
}
