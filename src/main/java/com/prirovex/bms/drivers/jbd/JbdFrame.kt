package com.prirovex.bms.drivers.jbd

/** Byte-level rules shared by JBD requests and replies. */
object JbdFrame {
    const val START = 0xDD
    const val END = 0x77

    /**
     * 0x10000 less the sum of bytes [from] until [to], kept to 16 bits. A request covers its
     * register and length bytes; a reply its status, length and data bytes.
     */
    fun checksum(bytes: ByteArray, from: Int, to: Int): Int {
        var sum = 0
        for (i in from until to) sum += bytes[i].toInt() and 0xFF
        return (0x10000 - sum) and 0xFFFF
    }
}
