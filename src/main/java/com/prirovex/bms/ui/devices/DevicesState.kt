package com.prirovex.bms.ui.devices

import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.data.ConnectStatus

/**
 * Every field has a default, so DevicesState() is the idle screen: Bluetooth ready, not scanning,
 * no devices, no connection, QR or awaited device.
 */
data class DevicesState(
    val bluetooth: BluetoothStatus = BluetoothStatus.READY,
    val scanning: Boolean = false,
    /** A scan-level failure. Null when all is well. */
    val scanError: String? = null,
    /** Devices shown in the main list. */
    val devices: List<FoundDevice> = emptyList(),
    /** Devices kept apart from the main list. */
    val unnamed: List<FoundDevice> = emptyList(),
    val showUnnamed: Boolean = false,
    val connect: ConnectStatus? = null,
    val connectedAddress: String? = null,
    val qr: QrStatus? = null,
    /** The device currently awaited, if any. */
    val awaiting: String? = null,
)
