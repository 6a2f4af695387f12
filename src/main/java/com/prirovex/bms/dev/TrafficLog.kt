package com.prirovex.bms.dev

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory log of link traffic and diagnostics, bounded to [capacity] entries.
 */
class TrafficLog(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val capacity: Int = 500,
) {
    /** Direction/kind of a log line. */
    enum class Kind { TX, RX, INFO, ERROR }

    /** One timestamped log line. [time] is epoch ms; [text] is the pre-formatted body. */
    data class Entry(val time: Long, val kind: Kind, val text: String)

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /** Logs bytes sent to the link, rendered as space-separated hex. */
    fun tx(bytes: ByteArray) = add(Kind.TX, bytes.toHex())

    /** Logs bytes received from the link, rendered as hex. */
    fun rx(bytes: ByteArray) = add(Kind.RX, bytes.toHex())

    /** Logs a neutral informational line. */
    fun info(text: String) = add(Kind.INFO, text)

    /** Logs an error line. */
    fun error(text: String) = add(Kind.ERROR, text)

    /** Removes all captured entries. */
    fun clear() {
        _entries.value = emptyList()
    }

    /** Renders all captured lines as one newline-separated string. */
    fun export(): String {
        // Built per call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
        return _entries.value.joinToString("\n") { "${fmt.format(Date(it.time))} ${it.kind} ${it.text}" }
    }

    private fun add(kind: Kind, text: String) {
        val e = Entry(clock(), kind, text)
        // update may rerun this lambda on contention; the entry is built outside it so the
        // timestamp is read once.
        _entries.update { current ->
            val withNew = current + e
            // Each add grows the list by one, so a single drop restores the bound: 501 entries at
            // capacity 500 become 500.
            if (withNew.size <= capacity) return@update withNew
            // Over capacity: drop the oldest TX/RX entry, or the first entry if there is none.
            val drop = withNew.indexOfFirst { it.kind == Kind.TX || it.kind == Kind.RX }
                .coerceAtLeast(0)
            // Info and error lines outlive traffic lines while any TX/RX entries remain.
            withNew.filterIndexed { i, _ -> i != drop }
        }
    }
}

/** Renders bytes as uppercase space-separated hex. */
fun ByteArray.toHex(): String =
    joinToString(" ") { it.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0') }
