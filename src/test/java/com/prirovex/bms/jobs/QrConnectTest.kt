/*
 * Feeds the app's QR scanner its outcomes through the shared next-outcome slot and checks each QR
 * path. The paths are an address in a URL payload that connects to the board in range, text with
 * no address, and an address with no board nearby that can be retried. The last two are a
 * cancelled scan and a scanner module that is missing.
 */
package com.prirovex.bms.jobs

import com.prirovex.bms.stubs.Host
import com.prirovex.bms.stubs.StandInQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 5: connect by the pack's QR code. */
class QrConnectTest : AppTest() {
    private fun scan(outcome: StandInQr.Outcome) {
        Host.phone()
        Host.nearby(board)
        launch()
        // The outcome is set before the tap so that the scan the tap starts returns it.
        StandInQr.next = outcome
        tap("Scan QR code on the battery pack")
    }

    @Test
    fun aPayloadWithTheBoardsAddressFindsAndConnectsIt() {
        // The address here is lower-case and percent-encoded, yet must still match the board's
        // stored address.
        scan(StandInQr.Outcome.Reads("https://example.invalid/pack?id=7&mac=c8%3A47%3A8c%3A10%3A22%3A01"))
        waitFor("State of charge", 15_000)
        assertEquals(board.address, settings().lastDevice?.address)
    }

    @Test
    fun aPayloadWithoutAnAddressSaysSo() {
        scan(StandInQr.Outcome.Reads("PACK-48V-100AH"))
        waitFor("This QR code doesn't contain a BMS address")
    }

    @Test
    fun aBoardThatIsNotInRangeIsNotFoundAndCanBeRetried() {
        scan(StandInQr.Outcome.Reads("C8-47-8C-10-22-77"))
        // Only the first three octets of the sought address are shown; the rest are masked.
        waitFor("Looking for BMS C8:47:8C:••:••:••")
        // Lets enough time pass for the search to give up on the address.
        passes(11)
        waitFor("BMS not found. Make sure it's nearby.")
        tap("Retry")
        waitFor("Looking for BMS")
    }

    @Test
    fun aCancelledScanLeavesNoMessageAndAMissingScannerSaysWhy() {
        scan(StandInQr.Outcome.Cancels)
        compose.waitForIdle()
        // A cancelled scan shows neither the scanner error nor a search.
        assertFalse(shown("QR scanner") || shown("Looking for BMS"))
        StandInQr.next = StandInQr.Outcome.ModuleMissing
        tap("Scan QR code on the battery pack")
        waitFor("The QR scanner couldn't be downloaded")
    }
}
