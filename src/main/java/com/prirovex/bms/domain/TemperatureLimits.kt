package com.prirovex.bms.domain

object TemperatureLimits {
    // Only readings above these bands get a raised level; everything else is NORMAL.
    const val WARM_C = 45.0
    const val HOT_C = 50.0

    /**
     * HOT is checked first, and bounds are exclusive, so exactly 45.0 °C stays NORMAL.
     */
    fun level(celsius: Double): TemperatureLevel = when {
        celsius > HOT_C -> TemperatureLevel.HOT
        celsius > WARM_C -> TemperatureLevel.WARM
        else -> TemperatureLevel.NORMAL
    }
}
