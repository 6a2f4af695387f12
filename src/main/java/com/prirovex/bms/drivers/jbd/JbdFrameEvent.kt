package com.prirovex.bms.drivers.jbd

/** What [JbdFrameAssembler.feed] found in the bytes it was given. */
sealed interface JbdFrameEvent {
    /** A whole, good reply. */
    class Frame(val response: JbdResponse) : JbdFrameEvent

    /** Bytes dropped for [reason]. */
    class Rejected(val reason: JbdRejection, val bytes: ByteArray) : JbdFrameEvent
}
