/*
 * Closed set of QR states; two carry an address, one a failure message.
 */
package com.prirovex.bms.ui.devices

sealed interface QrStatus {
    data object PreparingScanner : QrStatus
    data class Finding(val address: String) : QrStatus
    data class NotFound(val address: String) : QrStatus
    data class Failed(val message: String) : QrStatus
}
