package com.prirovex.bms.domain

/** Connection lifecycle of the link to the BMS. */
sealed interface LinkState {
    data object Disconnected : LinkState
    data object Connecting : LinkState
    /**
     * rssi is nullable, so a connection may have no signal-strength reading.
     */
    data class Connected(val rssi: Int?) : LinkState
    data class Reconnecting(val attempt: Int) : LinkState
}
