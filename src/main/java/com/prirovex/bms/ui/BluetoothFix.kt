package com.prirovex.bms.ui

/**
 * A step the user can take so Bluetooth scanning can run, or null when it already can.
 */
data class BluetoothFix(
    val title: String,
    val message: String,
    val actionLabel: String?,
    val action: () -> Unit,
)
