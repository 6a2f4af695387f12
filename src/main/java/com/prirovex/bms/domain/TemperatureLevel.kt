package com.prirovex.bms.domain

/** How alarming a sensor reading looks, for color-coding. */
enum class TemperatureLevel { NORMAL, WARM, HOT }
