package com.prirovex.bms.ui

import com.prirovex.bms.data.TempUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * One implementation of every number the app shows.
 */
object Format {

    private const val MINUS = "\u2212"

    private fun fixed(value: Double, decimals: Int): String {
        val rendered = String.format(Locale.ROOT, "%.${decimals}f", value)
        val unsigned = rendered.trimStart('-')
        return if (unsigned.all { it == '0' || it == '.' }) {
            rendered.trimStart('-')
        } else {
            rendered.replace("-", MINUS)
        }
    }

    /** Pack terminal voltage, two places. */
    fun packVoltage(volts: Double): String = fixed(volts, 2)

    /** Two places below 10 A, one above. */
    fun current(amps: Double): String {
        val magnitude = if (abs(amps) < 10.0) 2 else 1
        return fixed(amps, magnitude)
    }

    /** Unsigned. */
    fun power(watts: Double): String = fixed(abs(watts), 0)

    /** Per-cell voltage, three places. */
    fun cellVoltage(volts: Double): String = fixed(volts, 3)

    /** Volts as whole millivolts. */
    fun millivolts(volts: Double): String =
        (volts * 1000.0).roundToLong().toString()

    fun temperature(celsius: Double, unit: TempUnit): String = when (unit) {
        TempUnit.CELSIUS -> "${fixed(celsius, 1)} °C"
        TempUnit.FAHRENHEIT -> "${fixed(celsius * 9.0 / 5.0 + 32.0, 1)} °F"
    }

    fun rssi(dbm: Int): String = fixed(dbm.toDouble(), 0)

    /** Hides the last three octets of a colon-separated address. */
    fun maskedAddress(address: String): String {
        val octets = address.split(':')
        if (octets.size != 6) return address
        return (octets.take(3) + List(3) { "••" }).joinToString(":")
    }

    fun age(seconds: Long): String = when {
        seconds < 1 -> "just now"
        seconds < 60 -> "$seconds s ago"
        else -> "${seconds / 60} min ago"
    }
}
