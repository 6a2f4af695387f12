/*
 * Checks the scan list with four advertisers: the board with its service, one recognised only by
 * name, an unrecognised headset and one with no name. It covers their order, the recognition
 * labels and the unnamed entry hidden behind a toggle. It also covers the scan ending after 30
 * seconds and a reported scan failure.
 */
package com.prirovex.bms.jobs

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.prirovex.bms.stubs.Host
import com.prirovex.bms.stubs.StandInBms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 3: scan for a BMS. */
class ScanTest : AppTest() {
    private val byName = StandInBms("C8:47:8C:10:22:02", "xiaoxiang BMS", rssi = -50, jbdService = false)
    private val headphones = StandInBms("44:10:0A:3B:9C:01", "Headphones", rssi = -40, jbdService = false)
    private val unnamed = StandInBms("5D:11:0A:3B:9C:07", null, rssi = -30, jbdService = false)

    /**
     * Returns a node's vertical position on screen, so sorting names by it gives the order in
     * which the list draws them.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun recognisedBoardsComeFirstThenBySignalAndUnnamedWaitBehindTheToggle() {
        board.rssi = -70
        Host.phone()
        Host.nearby(board, byName, headphones, unnamed)
        launch()
        waitFor("Headphones")
        waitFor("Show 1 unnamed devices")
        // Recognised boards come first, the one at −50 dBm ahead of the board at −70, then
        // Headphones; its stronger −40 does not lift it above them.
        assertEquals(listOf("xiaoxiang BMS", board.name, "Headphones"), listOf("xiaoxiang BMS", board.name!!, "Headphones").sortedBy(::top))
        waitFor("JBD (by name)")
        waitFor("JBD service found")
        assertTrue(!shown("Unknown device"))
        tap("Show 1 unnamed devices")
        waitFor("Unknown device")
        tap("Stop")
        waitFor("Scan finished")
        tap("Scan again")
        waitFor("Scanning for devices…")
    }

    @Test
    fun theScanEndsAfter30SecondsAndWithNoRecognisedBoardSaysNoBmsFound() {
        Host.phone()
        Host.nearby(headphones)
        launch()
        waitFor("Headphones")
        assertTrue(!shown("No BMS found"))
        // After 29 seconds the scan is still running; two more seconds take it past 30.
        passes(29)
        assertTrue(shown("Scanning for devices…"))
        passes(2)
        waitFor("Scan finished")
        waitFor("No BMS found")
    }

    @Test
    fun aScanFailureShowsItsMessage() {
        Host.phone()
        launch()
        waitFor("Scanning for devices…")
        // The callbacks are copied into a list first, so one that ends the scan while being called
        // does not change the set being walked; code 2 must reach the message.
        compose.runOnIdle { shadowOf(Host.adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanFailed(2) } }
        waitFor(hasText("Scanning failed (code 2)", substring = true))
        waitFor("Scan finished")
    }
}
