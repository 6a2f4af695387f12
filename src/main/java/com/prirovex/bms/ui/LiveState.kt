package com.prirovex.bms.ui

import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.data.ConnectStatus
import com.prirovex.bms.data.TempUnit
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.LinkState

/**
 * What the live screens show. Every field has a default, so LiveState() is the state before
 * anything has loaded: no session, no reading.
 */
data class LiveState(
    val connected: Boolean = false,
    val deviceName: String? = null,
    val linkState: LinkState = LinkState.Disconnected,
    val info: BmsInfo? = null,
    val snapshot: BmsSnapshot? = null,
    val tempUnit: TempUnit = TempUnit.CELSIUS,
    val connectStatus: ConnectStatus? = null,
    val bluetoothStatus: BluetoothStatus = BluetoothStatus.READY,
)
