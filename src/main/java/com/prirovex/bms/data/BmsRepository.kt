/*
 * Manages one BMS connection at a time. It publishes the active session and derives link state,
 * device info and periodic snapshots from that session's driver. connect tries each candidate
 * brand's driver in turn and reports the outcome through connectStatus, saving the device in
 * settings when a connect succeeds. Every entry point shares connectJob and cancels the previous
 * attempt before it changes state. Snapshot readings are tagged with their session so that
 * readings from a replaced session are never shown.
 */
package com.prirovex.bms.data

import com.prirovex.bms.dev.DemoControl
import com.prirovex.bms.domain.BmsBrand
import com.prirovex.bms.domain.BmsConnectException
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.LinkState
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the BMS [session] and the live readings derived from it, plus connection lifecycle. */
class BmsRepository(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val brands: List<BmsBrand>,
    private val demo: DemoControl?,
    private val isSimulated: (address: String) -> Boolean,
) {
    /**
     * Only the latest connect attempt is tracked. connect, waitForBluetooth, startDemo and
     * disconnect each cancel it before touching state.
     */
    private var connectJob: Job? = null

    private val _session = MutableStateFlow<BmsSession?>(null)

    /** The live session; its identity lets [snapshot] drop readings from a session being torn down. */
    val session: StateFlow<BmsSession?> = _session.asStateFlow()

    /**
     * Null means nothing to report. Otherwise it holds Connecting, WaitingForBluetooth or Failed
     * for the UI.
     */
    private val _connectStatus = MutableStateFlow<ConnectStatus?>(null)
    val connectStatus: StateFlow<ConnectStatus?> = _connectStatus.asStateFlow()

    /** The current connection's link state. Disconnected when no session exists. */
    val linkState: StateFlow<LinkState> = _session
        .flatMapLatest { it?.driver?.linkState ?: flowOf(LinkState.Disconnected) }
        .stateIn(scope, SharingStarted.Eagerly, LinkState.Disconnected)

    /**
     * Follows the current driver's info and falls back to null as soon as the session is cleared.
     */
    val info: StateFlow<BmsInfo?> = _session
        .flatMapLatest { it?.driver?.info ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * distinctUntilChanged restarts polling only when refreshSeconds itself changes. Changing it
     * from 5 to 10 re-subscribes, while changing autoConnect emits the same Duration and is
     * dropped.
     */
    private val interval: Flow<Duration> = settings.settings
        .map { it.refreshSeconds.toDuration(DurationUnit.SECONDS) }
        .distinctUntilChanged()

    /** The live reading, tagged with the [Reading.session] it came from for [snapshot]. */
    private val readings: StateFlow<Reading?> =
        _session.combine(interval) { s, each -> s to each }
            .flatMapLatest { (live, interval) ->
                val driver = live?.driver
                // A missing session or a session with a null driver yields null instead of
                // polling.
                if (live != null && driver != null) {
                    // Each snapshot is paired with the session object that produced it, which the
                    // identity check in snapshot relies on.
                    driver.snapshots(interval).map { snapshot -> Reading(live, snapshot) }
                } else {
                    flowOf(null)
                }
            }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /**
     * After a session switch, readings can still emit a value from the old driver. The === check
     * hides any reading whose session is not the current one and yields null instead. Upstream
     * polling stays alive for STOP_TIMEOUT_MS after the last subscriber leaves.
     */
    val snapshot: StateFlow<BmsSnapshot?> = _session
        .combine(readings) { live, reading -> reading?.snapshot.takeIf { reading?.session === live } }
        .stateIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    fun connect(device: BmsDevice, auto: Boolean = false) {
        connectJob?.cancel()
        connectJob = scope.launch {
            endSession()
            _connectStatus.value = ConnectStatus.Connecting(device, auto)
            // If some brand has the device's brandId, only that brand is tried. Otherwise every
            // brand is tried in list order.
            val candidates = brands.filter { it.id == device.brandId }.ifEmpty { brands }
            for (brand in candidates) {
                // The session carries the tried brand's id, so a successful connect remembers the
                // driver that worked.
                val live = BmsSession(device.copy(brandId = brand.id), brand.create(), isSimulated(device.address))
                // The session is published before connecting so that linkState and info follow
                // this attempt while it runs.
                _session.value = live
                try {
                    live.driver.connect(live.device)
                    _connectStatus.value = null
                    settings.rememberDevice(live.device)
                    return@launch
                } catch (_: BmsConnectException.NotSupported) {
                    // NotSupported means this brand's protocol does not match. The session is
                    // dropped and the loop moves to the next candidate.
                    endSession()
                } catch (_: BmsConnectException.Unreachable) {
                    // Unreachable ends the whole attempt, because other brands cannot reach a
                    // device that is not responding.
                    endSession()
                    _connectStatus.value = ConnectStatus.Failed(
                        device,
                        "Couldn't connect to ${device.name}. Make sure the BMS is awake and nearby, then try again.",
                    )
                    return@launch
                } catch (e: CancellationException) {
                    // The job is already cancelled, so the suspending disconnect needs
                    // NonCancellable to run. Only this attempt's session is unpublished, not one a
                    // newer connect put in its place. The exception is rethrown so cancellation
                    // still propagates.
                    withContext(NonCancellable) {
                        _session.compareAndSet(live, null)
                        live.driver.disconnect()
                    }
                    throw e
                }
            }
            // This line is reached only after every candidate brand threw NotSupported.
            _connectStatus.value = ConnectStatus.Failed(
                device,
                "${device.name} isn't a supported BMS.",
                notSupported = true,
            )
        }
    }

    /** Reconnects to the remembered device when the user enabled [Settings.autoConnect]. */
    suspend fun autoConnect(bluetoothReady: Boolean) {
        // The local variable shadows the repository and reads the current settings once.
        val settings = settings.settings.first()
        val last = settings.lastDevice ?: return
        // Nothing happens while a session exists or any status is pending, including Failed, so
        // auto-connect never overrides a visible state.
        if (!settings.autoConnect || _session.value != null || _connectStatus.value != null) return
        if (bluetoothReady) connect(last, auto = true) else waitForBluetooth(last)
    }

    /**
     * Cancels any running attempt and parks the device until bluetoothReady promotes it.
     */
    fun waitForBluetooth(device: BmsDevice) {
        connectJob?.cancel()
        _connectStatus.value = ConnectStatus.WaitingForBluetooth(device)
    }

    /**
     * compareAndSet lets only one caller turn WaitingForBluetooth into Connecting, so repeated
     * calls start a single connect.
     */
    fun bluetoothReady() {
        (_connectStatus.value as? ConnectStatus.WaitingForBluetooth)
            ?.takeIf { _connectStatus.compareAndSet(it, ConnectStatus.Connecting(it.device, true)) }
            ?.run { connect(device, auto = true) }
    }

    fun clearConnectStatus() { _connectStatus.value = null }

    fun startDemo() {
        val demo = demo ?: return
        connectJob?.cancel()
        _connectStatus.value = null
        val live = BmsSession(demo.device, demo.createDriver(), true)
        // The swap happens synchronously, so the flows follow the demo driver before the old one
        // is disconnected in the coroutine.
        val previous = _session.getAndUpdate { live }
        scope.launch {
            previous?.driver?.disconnect()
            live.driver.connect(live.device)
        }
    }

    /**
     * The status clears at once, but the session ends asynchronously.
     */
    fun disconnect() {
        connectJob?.cancel()
        _connectStatus.value = null
        scope.launch { endSession() }
    }

    fun forget() {
        // Also erases the remembered device, so a later autoConnect returns early.
        disconnect()
        scope.launch { settings.forgetDevice() }
    }

    private suspend fun endSession() {
        // Clearing the session before disconnecting makes the flows stop following the driver
        // first. Because getAndUpdate hands the old session to only one caller, two concurrent
        // calls cannot disconnect the same driver twice.
        _session.getAndUpdate { null }?.driver?.disconnect()
    }

    /**
     * Session identity, not equality, decides whether a reading is still current.
     */
    private class Reading(val session: BmsSession, val snapshot: BmsSnapshot)

    private companion object {
        /**
         * Grace period in milliseconds that keeps snapshot polling alive without subscribers.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
