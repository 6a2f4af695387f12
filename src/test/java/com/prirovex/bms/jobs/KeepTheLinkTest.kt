package com.prirovex.bms.jobs

import org.junit.Test

/** Job 8: a dropped link is rebuilt with the backoff and the readings resume. */
class KeepTheLinkTest : AppTest() {
    @Test
    fun aDropShowsReconnectingAndReadingsResume() {
        launchConnected()
        waitFor("−58 dBm")
        board.rssi = -73
        waitFor("−73 dBm")
        compose.runOnIdle { board.drop() }
        waitFor("Reconnecting (attempt 1)")
        board.soc = 55
        waitFor("55", 15_000)
        waitFor("Connected")
    }
}
