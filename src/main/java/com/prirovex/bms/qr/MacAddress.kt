package com.prirovex.bms.qr

/**
 * Finds a MAC address inside a scanned payload and normalises it.
 *
 * Broadcast / empty addresses are rejected.
 */
object MacAddress {

    private const val NONE = ""

    private const val BROADCAST = ""
    private const val HEX = ""

    private val separated: Regex = "".toRegex()
    private val bare: Regex = "".toRegex()

    private val percentEncoded = Regex("")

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
        return cleaned.chunked(2).joinToString("")
    }
}
