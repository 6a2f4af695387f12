/*
 * Checks SettingsRepository against a real preferences DataStore kept in a temporary file, and
 * checks BmsRepository's connect rules using fake brands whose drivers connect, throw or hang. One
 * coroutine scope backs the store and every repository built here, and it is cancelled after each
 * test. The outcome of connect is never read from its return. Each test instead waits under
 * withTimeout for settings' lastDevice or for the connectStatus and session flows to reach the
 * expected value.
 */
package com.prirovex.bms.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.prirovex.bms.domain.Advertisement
import com.prirovex.bms.domain.BmsBrand
import com.prirovex.bms.domain.BmsConnectException
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsDriver
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.LinkState
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SettingsRepository's stored values and BmsRepository's connect rules. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndConnectRulesTest {
    /**
     * SupervisorJob keeps one failing child, such as a connect that throws, from cancelling the
     * store's other work in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A new temporary directory per test instance keeps values one test stores out of the next.
     */
    private val file = File(Files.createTempDirectory("settings").toFile(), "settings.preferences_pb")
    /**
     * The store does its work in scope, so the scope's cancellation in stop also ends the store.
     */
    private val store = PreferenceDataStoreFactory.create(scope = scope) { file }
    private val settings = SettingsRepository(store)

    /** A brand whose drivers connect, throw [failure], or with [hangs] never finish connecting. */
    private class Brand(override val id: String, val failure: BmsConnectException?, val hangs: Boolean = false) : BmsBrand {
        override val name = id
        override val serviceUuid = ""
        // Returning false means advertisements never pick this brand, so with a brandless device
        // the repository's brand list decides which driver is tried.
        override fun matches(advertisement: Advertisement) = false
        override fun create(): BmsDriver = object : BmsDriver {
            override val info = MutableStateFlow<BmsInfo?>(null)
            override val linkState = MutableStateFlow<LinkState>(LinkState.Disconnected)
            override suspend fun connect(device: BmsDevice) {
                // A configured failure is thrown before anything else, so that brand never
                // connects.
                failure?.let { throw it }
                // awaitCancellation suspends until the caller is cancelled, which holds a session
                // open without ever finishing connect.
                if (hangs) awaitCancellation()
            }
            override suspend fun disconnect() = Unit
            override fun snapshots(interval: Duration): Flow<BmsSnapshot> = emptyFlow()
        }
    }

    /**
     * Brands are passed in the order given, and eachBrandIsTriedInTurn relies on that order.
     */
    private fun repository(vararg brands: Brand) = BmsRepository(scope, settings, brands.toList(), null) { false }
    /**
     * The device carries no brand id, so connect has to choose a brand by trying drivers.
     */
    private val device = BmsDevice("Pack", "C8:47:8C:10:22:01")

    @After
    fun stop() = scope.cancel()

    @Test
    fun refreshRatesOutsideTheChoicesAreRefusedAndReadAsTheDefault() = runBlocking<Unit> {
        // 3 is not an accepted rate, so the setter throws before anything is written.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { settings.setRefreshSeconds(3) } }
        // Writing the raw key bypasses the setter's check, which leaves a stored 3 for the read to
        // handle.
        store.edit { it[intPreferencesKey("refresh_seconds")] = 3 }
        assertEquals(2, settings.settings.first().refreshSeconds)
    }

    @Test
    fun rememberingADeviceWithoutABrandClearsTheLastOnesBrand() = runBlocking<Unit> {
        settings.rememberDevice(BmsDevice("A", "C8:47:8C:10:22:01", "jbd"))
        settings.rememberDevice(BmsDevice("B", "C8:47:8C:10:22:02"))
        // The remembered value equals the two-argument device, so A's "jbd" brand is not carried
        // over to B.
        assertEquals(BmsDevice("B", "C8:47:8C:10:22:02"), settings.settings.first().lastDevice)
    }

    @Test
    fun eachBrandIsTriedInTurnAndTheOneThatConnectsIsRemembered() = runBlocking<Unit> {
        // The first brand fails as NotSupported and the second connects, so the second brand's id
        // must be the one stored.
        val bms = repository(Brand("first", BmsConnectException.NotSupported(emptyList())), Brand("second", null))
        bms.connect(device)
        // lastDevice is polled every 20 ms, because the remembered device shows up only after
        // connect has already returned.
        val remembered = withTimeout(5_000) {
            while (settings.settings.first().lastDevice == null) delay(20)
            settings.settings.first().lastDevice
        }
        assertEquals("second", remembered?.brandId)
        // A connect that succeeds leaves no status behind.
        assertNull(bms.connectStatus.value)
    }

    @Test
    fun whenNoBrandFitsItFailsAsNotSupported() = runBlocking<Unit> {
        val bms = repository(Brand("only", BmsConnectException.NotSupported(emptyList())))
        bms.connect(device)
        // The test waits for a Failed status, because the repository gives up only after every
        // brand has refused.
        val failed = withTimeout(5_000) { bms.connectStatus.first { it is ConnectStatus.Failed } } as ConnectStatus.Failed
        // The message uses the device's name, Pack, and notSupported is set because every brand
        // failed with NotSupported.
        assertEquals("Pack isn't a supported BMS." to true, failed.message to failed.notSupported)
        assertNull(bms.session.value)
    }

    @Test
    fun waitingForBluetoothMidConnectEndsThatSessionSoAutoConnectCanFollow() = runBlocking<Unit> {
        // The driver hangs inside connect, so the session exists while its connect never
        // completes.
        val bms = repository(Brand("jbd", null, hangs = true))
        bms.connect(device)
        withTimeout(5_000) { bms.session.first { it != null } }
        bms.waitForBluetooth(device)
        // waitForBluetooth has to end the open session, so the flow returns to null.
        withTimeout(5_000) { bms.session.first { it == null } }
    }

    @Test
    fun autoConnectWaitsForBluetoothAndNeedsTheSettingAndARememberedDevice() = runBlocking<Unit> {
        val bms = repository(Brand("jbd", null))
        // With no device remembered, auto-connect sets no status.
        bms.autoConnect(bluetoothReady = true)
        assertNull(bms.connectStatus.value)

        settings.rememberDevice(device)
        settings.setAutoConnect(false)
        bms.autoConnect(bluetoothReady = true)
        // A remembered device is not enough while the auto-connect setting is off.
        assertNull(bms.connectStatus.value)

        settings.setAutoConnect(true)
        bms.autoConnect(bluetoothReady = false)
        // With Bluetooth not ready, the repository parks in WaitingForBluetooth holding the
        // remembered device instead of connecting.
        assertEquals(ConnectStatus.WaitingForBluetooth(device), bms.connectStatus.value)
        // bluetoothReady resumes the parked connect, and the session appearing proves that it ran.
        bms.bluetoothReady()
        withTimeout(5_000) { bms.session.first { it != null } }
    }
}
