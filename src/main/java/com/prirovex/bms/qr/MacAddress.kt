package com.prirovex.bms.qr

/**
 * Finds a MAC address inside a scanned payload and normalises it.
 *
 * Broadcast / empty addresses are rejected.
 */
object MacAddress {

    private const val NONE = "00:00:00:00:00:00"

    private const val BROADCAST = "FF:FF:FF:FF:FF:FF"
    private const val HEX = "[0-9A-Fa-f]"

    /** Six octets with one separator, ':' or '-', used throughout; not part of a longer hex run. */
    private val separated: Regex = "(?<!$HEX)$HEX{2}([:-])$HEX{2}(?:\\1$HEX{2}){4}(?!$HEX)".toRegex()
    private val bare: Regex = "(?<!$HEX)$HEX{12}(?!$HEX)".toRegex()

    private val percentEncoded = Regex("%($HEX{2})")

    fun findIn(text: String): String? {
        val unescaped = percentEncoded.replace(text) {
            it.groupValues[1].toInt(16).toChar().toString()
        }

        val separatedHit = separated.findAll(unescaped).map { it.value }
        val bareHit      = bare.findAll(unescaped).map { it.value }

        for (candidate in separatedHit + bareHit) {
            val mac = normalise(candidate)
            if (mac != NONE && mac != BROADCAST) return mac
        }
        return null
    }

    /** Strips separators, uppercases and regroups the result into octets. */
    private fun normalise(raw: String): String {
        val cleaned = raw.filter { it != ':' && it != '-' }.uppercase()
        return cleaned.chunked(2).joinToString(":")
    }
}
