/*
 * Checks that MacAddress.findIn finds one address in free text written with colons, dashes, no
 * separators or percent-encoded colons, and returns it upper-case with colons. It must skip the
 * all-zero and all-F addresses in favour of a later one. It must return null for mixed separators
 * or a run of 13 hex digits.
 */
package com.prirovex.bms.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MacAddressTest {
    @Test
    fun eachWrittenFormIsFoundAndRegroupedWithColons() {
        assertEquals("C8:47:8C:10:22:01", MacAddress.findIn("BMS c8:47:8c:10:22:01"))
        assertEquals("C8:47:8C:10:22:01", MacAddress.findIn("id=7;mac=C8-47-8C-10-22-01;"))
        assertEquals("C8:47:8C:10:22:01", MacAddress.findIn("SN 2024 MAC C8478C102201"))
        assertEquals("C8:47:8C:10:22:01", MacAddress.findIn("https://x.invalid/p?mac=C8%3A47%3A8C%3A10%3A22%3A01"))
    }

    @Test
    fun zeroAndBroadcastAreSkippedForTheNextCandidate() {
        assertNull(MacAddress.findIn("00:00:00:00:00:00 FF-FF-FF-FF-FF-FF"))
        assertEquals("C8:47:8C:10:22:01", MacAddress.findIn("ffffffffffff C8:47:8C:10:22:01"))
    }

    @Test
    fun nothingThatIsNotOneAddressIsFound() {
        assertNull(MacAddress.findIn("PACK-48V-100AH"))
        assertNull(MacAddress.findIn("C8:47-8C:10:22:01"))
        assertNull(MacAddress.findIn("C8478C1022011"))
    }
}
