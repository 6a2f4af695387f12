package com.prirovex.bms.drivers.jbd

/** The read commands, one per register. */
enum class JbdRequest(val register: Int) {
    BASIC_INFO(0x03),
    CELL_VOLTAGES(0x04),
    HARDWARE(0x05);

    /** DD A5 <register> 00 checksum(2) 77 */
    fun encode(): ByteArray {
        val frame = byteArrayOf(
            JbdFrame.START.toByte(), 0xA5.toByte(),
            register.toByte(),
            0x00, // zero-length payload
            0x00, 0x00, // checksum placeholder
            JbdFrame.END.toByte(),
        )
        // The checksum is computed while bytes 4 and 5 are still zero.
        val checksum = JbdFrame.checksum(frame, 2, 4)
        // The checksum is stored high byte first.
        frame[4] = (checksum ushr 8).toByte()
        frame[5] = checksum.toByte()
        return frame
    }
}
