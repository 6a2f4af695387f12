/*
 * Checks which screen the app opens on and that the bottom bar and the settings button move
 * between screens.
 */
package com.prirovex.bms.jobs

import androidx.compose.ui.test.hasContentDescription
import com.prirovex.bms.stubs.Host
import org.junit.Test

/** Job 1: start and navigate. */
class StartAndNavigateTest : AppTest() {
    @Test
    fun opensOnDevicesWithNoRememberedBms() {
        // No board is remembered here, so the app starts on the device list.
        launch()
        waitFor("Connect to BMS")
    }

    @Test
    fun opensOnDashboardWhenRememberedAndTheBarAndSettingsNavigate() {
        Host.phone()
        Host.remember(board)
        // Auto-connect is turned off before launch, so the remembered board is not connected and
        // the dashboard shows its empty state.
        kotlinx.coroutines.runBlocking { container.settings.setAutoConnect(false) }
        launch()
        waitFor("No BMS connected")
        tap("Cells")
        waitFor("Connect to a BMS to see its cells.")
        tap("Devices")
        waitFor("Connect to BMS")
        tap("Dashboard")
        tap(hasContentDescription("Settings"))
        waitFor("Auto-connect on launch")
        tap(hasContentDescription("Back"))
        waitFor("No BMS connected")
    }
}
