package com.prirovex.bms.dev

import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsDriver

/**
 * Handle on a simulated BMS: [device] is the simulated device and [createDriver]
 * builds a driver for it.
 */
interface DemoControl {
    /** The simulated device. */
    val device: BmsDevice

    /** A fresh driver for the simulated device. */
    fun createDriver(): BmsDriver
}
