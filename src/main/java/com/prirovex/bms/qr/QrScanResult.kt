package com.prirovex.bms.qr

/** What one [QrScanner.scan] ended with. */
sealed interface QrScanResult {
    /** The code's raw payload. */
    data class Read(val text: String) : QrScanResult

    /** The user backed out of the scanner. */
    data object Cancelled : QrScanResult

    /** No scanner could be had; [message] is safe to show. */
    data class Unavailable(val message: String) : QrScanResult
}
