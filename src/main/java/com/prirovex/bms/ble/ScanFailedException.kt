package com.prirovex.bms.ble

/**
 * A BLE scan that failed with the given [errorCode].
 */
class ScanFailedException(val errorCode: Int) : Exception("Scan failed ($errorCode)")
