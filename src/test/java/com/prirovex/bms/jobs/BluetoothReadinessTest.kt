/*
 * Drives the app through three phone states: Bluetooth off, scan and connect permissions missing,
 * and no Bluetooth LE feature. Each state must show its own message and fix, and fixing it must
 * move the app on to scanning.
 */
package com.prirovex.bms.jobs

import android.Manifest
import com.prirovex.bms.stubs.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 2: each readiness problem shows its fix, and a change of state is picked up. */
class BluetoothReadinessTest : AppTest() {
    @Test
    fun bluetoothOffShowsItsFixAndTurningItOnIsPickedUp() {
        Host.phone(bluetoothOn = false)
        launch()
        waitFor("Bluetooth is off")
        waitFor("Turn on Bluetooth")
        Host.setBluetooth(true)
        waitFor("Scanning for devices…")
        waitGone("Bluetooth is off")
    }

    @Test
    fun missingPermissionAsksForItAndAGrantIsPickedUpOnResume() {
        Host.phone(permissions = false)
        launch()
        waitFor("Allow Bluetooth access")
        waitFor("Allow")
        shadowOf(Host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A grant made outside the app is only checked when the activity resumes, so the test
        // resumes it before expecting the scan.
        resume()
        waitFor("Scanning for devices…")
    }

    @Test
    fun withoutBluetoothLeItSaysSoWithNoAction() {
        // No Host.phone call here, so the Bluetooth LE feature is never declared.
        launch()
        waitFor("Bluetooth LE not available")
        // Waiting for idle first keeps the absence check from passing before the screen has
        // settled.
        compose.waitForIdle()
        assertTrue(!shown("Turn on Bluetooth") && !shown("Allow"))
    }
}
