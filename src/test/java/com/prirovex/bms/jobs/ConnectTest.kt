/*
 * Connects from the scan list in three cases: a reachable board, one that fails every connection,
 * and a peripheral without the board's service. Only the reachable board ends up stored as the
 * last device, with its address and the brand id "jbd".
 */
package com.prirovex.bms.jobs

import com.prirovex.bms.stubs.Host
import com.prirovex.bms.stubs.StandInBms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 4: connect from the list. */
class ConnectTest : AppTest() {
    @Test
    fun tappingABoardShowsItsReadingsAndRemembersIt() {
        launchConnected()
        waitFor("87")
        assertEquals(board.address, settings().lastDevice?.address)
        assertEquals("jbd", settings().lastDevice?.brandId)
    }

    @Test
    fun anUnreachableBoardFailsWithItsOwnMessageAndItCanBeDismissed() {
        // With reachable false, every connection attempt fails with status 133, so the app reports
        // a connect failure; the long wait gives that failure time to arrive.
        val away = StandInBms("C8:47:8C:10:22:09", "SP04S034-B9", reachable = false)
        Host.phone()
        Host.nearby(away)
        launch()
        tap(away.name!!)
        waitFor("Couldn't connect to SP04S034-B9. Make sure the BMS is awake and nearby", 20_000)
        assertNull(settings().lastDevice)
        tap("OK")
        waitGone("Couldn't connect")
    }

    @Test
    fun anUnrecognisedPeripheralIsConfirmedThenFailsAsNotSupported() {
        // Without the board's service the peripheral is not recognised, so the app asks for
        // confirmation before trying, then reports it as unsupported.
        val speaker = StandInBms("44:10:0A:3B:9C:01", "Speaker", jbdService = false)
        Host.phone()
        Host.nearby(speaker)
        launch()
        tap("Speaker")
        waitFor("This device wasn't recognised as a supported BMS.")
        tap("Connect")
        waitFor("Speaker isn't a supported BMS.")
        assertNull(settings().lastDevice)
        tap("OK")
        waitGone("isn't a supported BMS")
    }
}
