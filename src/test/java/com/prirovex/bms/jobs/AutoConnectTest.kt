/*
 * Checks that a board remembered in settings is connected at launch with no tap. It covers both
 * Bluetooth on, and Bluetooth off until it is switched on. The 15-second waits give the connection
 * time to finish.
 */
package com.prirovex.bms.jobs

import com.prirovex.bms.stubs.Host
import org.junit.Test

/** Job 9: with auto-connect on, a remembered board is connected at launch. */
class AutoConnectTest : AppTest() {
    @Test
    fun aRememberedBoardIsConnectedAtLaunch() {
        Host.phone()
        Host.nearby(board)
        Host.remember(board)
        launch()
        waitFor("State of charge", 15_000)
        waitFor("87")
    }

    @Test
    fun withBluetoothOffItWaitsAndConnectsOnceBluetoothIsOn() {
        Host.phone(bluetoothOn = false)
        Host.nearby(board)
        Host.remember(board)
        launch()
        waitFor("Waiting for Bluetooth to connect to SP04S034-A1.")
        waitFor("Turn on Bluetooth")
        // Switching Bluetooth on also sends the state-change broadcast, which is what the waiting
        // app reacts to.
        Host.setBluetooth(true)
        waitFor("State of charge", 15_000)
    }
}
