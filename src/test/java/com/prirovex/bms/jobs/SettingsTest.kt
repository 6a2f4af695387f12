/*
 * Opens Settings on a connected board, changes each option and checks that it is written to the
 * settings store and takes effect at once. The effects checked are Fahrenheit readings, the light
 * theme read back from drawn pixels, auto-connect off, and a faster poll counted on the board. A
 * second test checks that Disconnect keeps the remembered board while Forget clears it.
 */
package com.prirovex.bms.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasContentDescription
import com.prirovex.bms.data.TempUnit
import com.prirovex.bms.data.ThemeMode
import com.prirovex.bms.ui.theme.LightColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Job 10: settings are kept in DataStore and take effect at once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    private fun openSettings() {
        launchConnected()
        tap(hasContentDescription("Settings"))
        waitFor("Auto-connect on launch")
    }

    @Test
    fun eachSettingIsKeptAndTakesEffect() {
        openSettings()
        waitFor("1.0.0")
        tap("°F")
        tap("Light")
        tap("Auto-connect on launch")
        settings { it.tempUnit == TempUnit.FAHRENHEIT && it.theme == ThemeMode.LIGHT && !it.autoConnect }

        var background = 0
        compose.waitForIdle()
        // Native graphics mode makes view.draw paint real pixels, so the pixel near the left edge
        // at mid-height can be compared with the light theme's background colour.
        scenarioView { view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            background = bitmap.getPixel(2, view.height / 2)
        }
        assertEquals(LightColors.background.toArgb(), background)

        tap(hasContentDescription("Back"))
        waitFor("77.0 °F")

        // Basic-info reads are counted over four seconds at the starting rate, then over four more
        // after switching to 1 s; the second count must be larger.
        val before = board.basicInfoReads
        Thread.sleep(4_000)
        val atTwoSeconds = board.basicInfoReads - before
        tap(hasContentDescription("Settings"))
        tap("1 s")
        settings { it.refreshSeconds == 1 }
        val after = board.basicInfoReads
        Thread.sleep(4_000)
        assertTrue("1 s polls more often than 2 s", board.basicInfoReads - after > atTwoSeconds)
    }

    @Test
    fun disconnectEndsTheSessionAndKeepsTheBoardWhileForgetDropsIt() {
        openSettings()
        waitFor("THIS BMS")
        waitFor("Connected")
        tap("Disconnect")
        waitFor("Connect to BMS")
        // Waits for the board to see the link end; the remembered device must still be stored
        // after Disconnect.
        until { !board.connected }
        assertEquals(board.address, settings().lastDevice?.address)

        tap("Dashboard")
        tap(hasContentDescription("Settings"))
        waitFor("Not connected")
        tap("Forget this BMS")
        waitFor("Connect to BMS")
        settings { it.lastDevice == null }
    }
}
