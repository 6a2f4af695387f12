package com.prirovex.bms.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.prirovex.bms.MainActivity
import com.prirovex.bms.stubs.Host
import com.prirovex.bms.stubs.StandInBarcodeScanning
import com.prirovex.bms.stubs.StandInBms
import com.prirovex.bms.stubs.StandInModuleInstall
import com.prirovex.bms.stubs.StandInQr
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app as Android does, AeApp then MainActivity, with Robolectric as its
 * host: Bluetooth LE present and on, the permissions granted by the host, two stand-in JBD boards
 * and one unnamed device in range, and the stand-in QR scanner. It prints the text of the screen
 * it shows and writes that screen as a PNG under target/start/. Not a test: the README's start
 * command runs it alone, with these system properties:
 * - start.screen: devices (the default), dashboard, cells or settings;
 * - start.remembered: true makes the first board the remembered one, so the app opens on the
 *   Dashboard and auto-connects;
 * - start.qr: a QR payload; the app's QR button is tapped and the stand-in scanner reads it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBarcodeScanning::class, StandInModuleInstall::class], qualifiers = "w400dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val boards = arrayOf(
        StandInBms("C8:47:8C:10:22:01", "SP04S034-A1"),
        StandInBms("C8:47:8C:10:22:02", "xiaoxiang BMS", rssi = -71),
        StandInBms("5D:11:0A:3B:9C:07", null, rssi = -84, jbdService = false),
    )

    @Test
    fun start() {
        val screen = System.getProperty("start.screen").orEmpty().ifBlank { "devices" }
        Host.phone()
        Host.nearby(*boards)
        val remembered = System.getProperty("start.remembered") == "true"
        if (remembered) Host.remember(boards[0])
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(1_500)
        System.getProperty("start.qr")?.takeIf { it.isNotBlank() }?.let {
            StandInQr.next = StandInQr.Outcome.Reads(it)
            click(hasText("Scan QR code on the battery pack"))
            settle(4_000)
        }
        if (screen != "devices") {
            // Connects to the first board from the list, unless the app auto-connects to the
            // remembered one or already shows its readings.
            if (!remembered && !shown(hasText("State of charge"))) {
                if (shown(hasText("Devices"))) click(hasText("Devices"))
                click(hasText(boards[0].name!!))
            }
            compose.waitUntil(15_000) { shown(hasText("State of charge")) }
            when (screen) {
                "cells" -> click(hasText("Cells"))
                "settings" -> click(hasContentDescription("Settings"))
            }
            settle(2_500)
        }
        val text = mutableListOf<String>()
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), text)
        println("── ${screen} ──")
        text.forEach(::println)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("start.out", "target/start"), "$screen.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("── PNG: ${file.absolutePath}")
        }
    }

    private fun shown(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun click(matcher: androidx.compose.ui.test.SemanticsMatcher) {
        compose.waitUntil(10_000) { shown(matcher) }
        compose.onAllNodes(matcher)[0].performClick()
        settle(500)
    }

    /** Lets the app's background work and the main looper run for [millis]. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun collect(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { into += "[$it]" }
        node.children.forEach { collect(it, into) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
