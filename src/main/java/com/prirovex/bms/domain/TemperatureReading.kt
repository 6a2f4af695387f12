package com.prirovex.bms.domain

/** A labelled temperature probe reading, in °C. */
data class TemperatureReading(val label: String, val celsius: Double)
