package com.prirovex.bms.drivers.jbd

/**
 * Joins notification chunks into replies: DD, register, status, length, data, checksum (2), 77.
 * A reply may arrive split over several chunks, or two in one chunk.
 */
class JbdFrameAssembler {
    private var buffer = ByteArray(0)

    fun feed(chunk: ByteArray): List<JbdFrameEvent> {
        buffer += chunk
        val events = mutableListOf<JbdFrameEvent>()
        while (buffer.isNotEmpty()) {
            if (buffer[0].toInt() and 0xFF != JbdFrame.START) {
                // Everything up to the next start byte is noise.
                val start = buffer.indexOfFirst { it.toInt() and 0xFF == JbdFrame.START }
                events += JbdFrameEvent.Rejected(JbdRejection.GARBAGE, take(if (start < 0) buffer.size else start))
                continue
            }
            if (buffer.size < 4) break
            val length = buffer[3].toInt() and 0xFF
            val size = 4 + length + 3
            if (buffer.size < size) break
            val frame = take(size)
            val stored = ((frame[4 + length].toInt() and 0xFF) shl 8) or (frame[5 + length].toInt() and 0xFF)
            events += when {
                frame[size - 1].toInt() and 0xFF != JbdFrame.END -> JbdFrameEvent.Rejected(JbdRejection.BAD_END, frame)
                stored != JbdFrame.checksum(frame, 2, 4 + length) -> JbdFrameEvent.Rejected(JbdRejection.BAD_CHECKSUM, frame)
                frame[2].toInt() != 0 -> JbdFrameEvent.Rejected(JbdRejection.ERROR_STATUS, frame)
                else -> JbdFrameEvent.Frame(JbdResponse(frame[1].toInt() and 0xFF, frame.copyOfRange(4, 4 + length)))
            }
        }
        return events
    }

    fun reset() {
        buffer = ByteArray(0)
    }

    /** Removes and returns the first [count] buffered bytes. */
    private fun take(count: Int): ByteArray {
        val head = buffer.copyOfRange(0, count)
        buffer = buffer.copyOfRange(count, buffer.size)
        return head
    }
}
