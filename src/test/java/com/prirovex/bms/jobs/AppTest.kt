package com.prirovex.bms.jobs

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.prirovex.bms.AeApp
import com.prirovex.bms.AppContainer
import com.prirovex.bms.MainActivity
import com.prirovex.bms.data.Settings
import com.prirovex.bms.stubs.Host
import com.prirovex.bms.stubs.StandInBarcodeScanning
import com.prirovex.bms.stubs.StandInBms
import com.prirovex.bms.stubs.StandInModuleInstall
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it joins itself (AeApp, MainActivity), on the Robolectric host with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBarcodeScanning::class, StandInModuleInstall::class], qualifiers = "w400dp-h860dp")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val board = StandInBms("C8:47:8C:10:22:01", "SP04S034-A1")
    val container: AppContainer get() = (Host.app as AeApp).container
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Bluetooth on, permissions granted, [board] in range, and the app connected to it by a tap. */
    fun launchConnected() {
        Host.phone()
        Host.nearby(board)
        launch()
        tap(board.name!!)
        waitFor("State of charge", 15_000)
    }

    fun scenarioView(block: (android.view.View) -> Unit) = scenario!!.onActivity { block(it.window.decorView) }

    fun resume() {
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
    }

    fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    fun shown(text: String) = shown(hasText(text, substring = true))

    fun waitFor(text: String, millis: Long = 10_000) = compose.waitUntil(millis) { shown(text) }
    fun waitFor(matcher: SemanticsMatcher, millis: Long = 10_000) = compose.waitUntil(millis) { shown(matcher) }
    fun waitGone(text: String, millis: Long = 10_000) = compose.waitUntil(millis) { !shown(text) }

    fun tap(text: String) = tap(hasText(text))
    fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher)[0].performClick()
    }

    /** Waits for [condition] to hold while the main looper runs what other threads post to it. */
    fun until(millis: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(millis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Lets [seconds] pass on the main looper's clock, where the app's view models keep their timeouts. */
    fun passes(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The kept settings once a fresh read meets [predicate]. Each read runs off the main thread while
     * its looper runs: DataStore runs the screens' edits on the main thread.
     */
    fun settings(predicate: (Settings) -> Boolean = { true }): Settings {
        fun fresh() = CoroutineScope(Dispatchers.IO).async { container.settings.settings.first() }
        var read = fresh()
        var kept: Settings? = null
        until {
            if (read.isCompleted) runBlocking { read.await() }.let { if (predicate(it)) kept = it else read = fresh() }
            kept != null
        }
        return kept!!
    }

    @After
    fun endSession() {
        // The container's scope outlives the test: end its session, and clear what DataStore kept.
        // DataStore runs an edit's transform in its caller's context, the main thread's for the
        // screens' edits, so the main looper keeps running until the reset is through.
        container.bms.forget()
        val reset = CoroutineScope(Dispatchers.IO).async {
            with(container.settings) {
                setAutoConnect(true)
                setRefreshSeconds(2)
                setTheme(Settings().theme)
                setTempUnit(Settings().tempUnit)
                forgetDevice()
            }
        }
        until { reset.isCompleted }
        scenario?.close()
    }
}
