package com.prirovex.bms.data

import com.prirovex.bms.domain.BmsDevice

/** What the connect flow is doing for [device]. */
sealed interface ConnectStatus {
    /**
     * Every state carries its device, so code reading any status knows which device it concerns
     * without matching on the subtype.
     */
    val device: BmsDevice

    /** Connecting to [device]; [auto] marks a connect the user didn't start explicitly. */
    data class Connecting(override val device: BmsDevice, val auto: Boolean = false) : ConnectStatus
    /** Couldn't connect. [message] describes the failure; [notSupported] flags an unsupported device. */
    data class Failed(override val device: BmsDevice, val message: String, val notSupported: Boolean = false) : ConnectStatus
    /** Waiting for Bluetooth before connecting to [device]. */
    data class WaitingForBluetooth(override val device: BmsDevice) : ConnectStatus
}
