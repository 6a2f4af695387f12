/*
 * Checks the dashboard against the board's readings and that later changes on the board reach the
 * screen. It also checks that the temperature unit applies at once. Finally it checks the Stop and
 * Retry actions offered for a remembered board that cannot be reached.
 */
package com.prirovex.bms.jobs

import com.prirovex.bms.data.TempUnit
import com.prirovex.bms.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Job 6: the live dashboard. */
class DashboardTest : AppTest() {
    @Test
    fun readingsShowWithTheirUnitsAndFollowTheBoard() {
        board.temperatures = listOf(25.0, 48.0)
        launchConnected()
        // 13.276 V pack, −2.5 A, so 33 W drawn.
        listOf("87", "13.27 V", "−2.50 A", "33 W", "Discharging", "25.0 °C", "48.0 °C", "Warm", "12").forEach { waitFor(it) }
        waitFor("Charge on")
        waitFor("No protection active")
        waitFor("SP04S034-JBD · Connected")

        // Bit 10 of the protection word should read as a short circuit, and a positive 3 A as
        // charging.
        board.protectionBits = 1 shl 10
        board.dischargeMos = false
        board.current = 3.0
        waitFor("Short circuit detected")
        waitFor("Discharge off")
        waitFor("Charging")

        // 25.0 °C × 9/5 + 32 = 77.0 °F.
        runBlocking { container.settings.setTempUnit(TempUnit.FAHRENHEIT) }
        waitFor("77.0 °F")
    }

    private fun launchRememberedOutOfReach() {
        board.reachable = false
        Host.phone()
        Host.nearby(board)
        Host.remember(board)
        launch()
    }

    @Test
    fun whileConnectingItOffersStop() {
        launchRememberedOutOfReach()
        waitFor("Connecting to SP04S034-A1…")
        tap("Stop")
        waitFor("No BMS connected")
    }

    @Test
    fun afterAFailureItOffersRetry() {
        launchRememberedOutOfReach()
        waitFor("Couldn't connect to SP04S034-A1.", 15_000)
        // Making the board reachable before Retry lets the second attempt succeed.
        board.reachable = true
        tap("Retry")
        waitFor("State of charge", 15_000)
    }
}
