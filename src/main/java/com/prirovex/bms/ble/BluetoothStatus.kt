/*
 * Outcomes of status(): either READY or the first condition that is not met.
 */
package com.prirovex.bms.ble

enum class BluetoothStatus { READY, UNSUPPORTED, NEEDS_PERMISSION, BLUETOOTH_OFF, LOCATION_OFF }
