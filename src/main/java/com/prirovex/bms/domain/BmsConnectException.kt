package com.prirovex.bms.domain

/** Connection failures that should be described differently to the user. */
sealed class BmsConnectException(message: String) : Exception(message) {
    /**
     * The peripheral is not a supported BMS. [services] holds the services it exposed.
     */
    class NotSupported(val services: List<String>) : BmsConnectException("Not a supported BMS")

    /**
     * The BMS could not be reached; [reason] becomes the message.
     */
    class Unreachable(reason: String) : BmsConnectException(reason)
}
