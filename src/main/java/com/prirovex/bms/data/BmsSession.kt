package com.prirovex.bms.data

import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsDriver

/**
 * The current driver + device, published as one object so a driver swap is seen together
 * with its device.
 */
class BmsSession(val device: BmsDevice, val driver: BmsDriver, val isDemo: Boolean)
