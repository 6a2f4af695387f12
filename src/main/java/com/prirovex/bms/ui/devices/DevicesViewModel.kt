/*
 * Drives the device list screen. It scans Bluetooth advertisements for a limited time, groups them
 * by address, matches each one against the known brands and starts connections through the
 * repository. It also resolves an address read from a QR code into a live advertisement before
 * connecting. The private flows below and the repository's connect status, session and link state
 * are merged into one DevicesState. The running scan and the QR search are kept in scanJob and
 * qrJob, so starting a connection or a new search can cancel the one already running.
 */
package com.prirovex.bms.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovex.bms.ble.BleScanner
import com.prirovex.bms.ble.BluetoothAvailability
import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.ble.ScanFailedException
import com.prirovex.bms.ble.shortLabel
import com.prirovex.bms.data.BmsRepository
import com.prirovex.bms.dev.DevTools
import com.prirovex.bms.domain.Advertisement
import com.prirovex.bms.domain.BmsBrand
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.LinkState
import com.prirovex.bms.qr.MacAddress
import com.prirovex.bms.ui.STOP_TIMEOUT_MS
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DevicesViewModel(
    private val scanner: BleScanner,
    private val bluetooth: BluetoothAvailability,
    private val bms: BmsRepository,
    private val brands: List<BmsBrand>,
) : ViewModel() {

    /**
     * Seeded once at construction and written again only by refresh(), which both startScan() and
     * the init listener depend on.
     */
    private val status = MutableStateFlow(bluetooth.status())
    private val scanning = MutableStateFlow(false)
    private val scanError = MutableStateFlow<String?>(null)
    /**
     * Keyed by address, so each new advertisement from the same device replaces the earlier one
     * and keeps its latest name and RSSI.
     */
    private val found = MutableStateFlow<Map<String, Advertisement>>(emptyMap())
    private val showUnnamed = MutableStateFlow(false)
    private val qr = MutableStateFlow<QrStatus?>(null)
    /**
     * Address of the device a connection was started for; set by startConnect() or by
     * findAndConnect() when that device is already connected, and cleared by stopAwaiting() or
     * leave().
     */
    private val awaiting = MutableStateFlow<String?>(null)

    /**
     * Each job is cancelled and set to null by its stop or dismiss method; an inactive job left
     * here does not block startScan(), because it checks isActive.
     */
    private var scanJob: Job? = null
    private var qrJob: Job? = null

    /** The runtime permissions Bluetooth scanning needs. */
    val permissions: Array<String> get() = bluetooth.requiredPermissions

    /**
     * Initializers run in declaration order, so the flows and jobs above already exist when
     * refresh() first runs from here.
     */
    init {
        // Bluetooth can be switched on or off while the screen is open; re-read it on every change.
        viewModelScope.launch { bluetooth.changes().collect { refresh() } }
    }

    /**
     * The inner combines pack eight sources into four tuples, which the outer lambda destructures.
     * Devices sort recognised brands first, since false sorts before true, then by strongest
     * signal: a branded device at -80 dBm comes before an unbranded one at -50, and a branded -60
     * comes before a branded -70.
     */
    val state: StateFlow<DevicesState> = combine(
        combine(status, scanning, scanError) { status, scanning, error ->
            Triple(status, scanning, error)
        },
        combine(found, showUnnamed) { found, showUnnamed -> found to showUnnamed },
        combine(bms.connectStatus, bms.session, bms.linkState) { connect, session, link ->
            Triple(connect, session, link)
        },
        combine(qr, awaiting) { qr, awaiting -> qr to awaiting },
    ) { (status, scanning, error), (found, showUnnamed), (connect, session, link), (qr, awaiting) ->
        val allDevices = found.values
            .map { ad -> FoundDevice(ad, brands.firstOrNull { it.matches(ad) }) }
            .sortedWith(compareBy<FoundDevice> { it.brand == null }.thenByDescending { it.advertisement.rssi })
        // A device with a name or a brand goes in devices and any other goes in unnamed, so every
        // found device lands in exactly one list; connectedAddress stays null while a session
        // exists but the link is not Connected.
        DevicesState(
            bluetooth = status,
            scanning = scanning,
            scanError = error,
            devices = allDevices.filter { it.hasName || it.brand != null },
            unnamed = allDevices.filter { !it.hasName && it.brand == null },
            showUnnamed = showUnnamed,
            connect = connect,
            connectedAddress = session?.device?.address
                .takeIf { link is LinkState.Connected },
            qr = qr,
            awaiting = awaiting,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), DevicesState())

    // region Scanning

    /** Re-reads the Bluetooth state and stops scanning when it is no longer ready. */
    fun refresh() {
        status.value = bluetooth.status()
        if (status.value != BluetoothStatus.READY) stopScan()
    }

    fun startScan() {
        // Only scan while Bluetooth is ready, and never start a second scan.
        if (status.value != BluetoothStatus.READY) return
        // A duplicate call during an active scan does nothing.
        if (scanJob?.isActive == true) return

        // Clearing first means the list shows only devices heard during this scan.
        found.value = emptyMap()
        scanError.value = null
        scanning.value = true
        scanJob = viewModelScope.launch {
            try {
                // After 30 s the collection is cancelled and null is returned instead of throwing,
                // which ends the scan with no error shown.
                withTimeoutOrNull(SCAN_DURATION_MS) {
                    scanner.scan().collect { ad ->
                        found.update { it + (ad.address to ad) }
                    }
                }
            } catch (e: Exception) {
                // Cancellation from stopScan() is passed on, so it is never shown as a scan error.
                if (e is CancellationException) throw e
                scanError.value = scanFailedMessage(e)
            } finally {
                // Runs on timeout, failure and cancellation alike, so scanning cannot stay true
                // after the job ends.
                scanning.value = false
            }
        }
    }

    fun stopScan() {
        // scanning goes false only later, in the job's finally block, and not during this call.
        scanJob?.cancel()
        scanJob = null
    }

    // endregion

    // region Connecting

    fun connect(device: FoundDevice) {
        // A manual pick ends any QR search, so it cannot start a second connection.
        dismissQr()
        startConnect(
            BmsDevice(
                name = device.name,
                address = device.advertisement.address,
                brandId = device.brand?.id,
            ),
            advertisement = device.advertisement,
        )
    }

    /** Clears the address of the BMS being waited on. */
    fun stopAwaiting() { awaiting.value = null }

    fun dismissError() = bms.clearConnectStatus()

    fun toggleUnnamed() = showUnnamed.update { !it }

    // endregion

    // region QR

    /** The QR scanner is still being prepared (see [QrStatus.PreparingScanner]). */
    fun qrDownloading() { qr.value = QrStatus.PreparingScanner }

    fun qrFailed(message: String) { qr.value = QrStatus.Failed(message) }

    fun onQrRead(text: String) {
        // Fall back to a simulated device's address when the QR holds no MAC address.
        val address = MacAddress.findIn(text) ?: DevTools.simulatedAddressIn(text)
        if (address == null) {
            qr.value = QrStatus.Failed("This QR code doesn't contain a BMS address")
            return
        }
        findAndConnect(address)
    }

    fun retryQr() {
        // Works only from the NotFound state, which keeps the address; in any other state the call
        // does nothing.
        val current = qr.value as? QrStatus.NotFound ?: return
        findAndConnect(current.address)
    }

    fun dismissQr() {
        qrJob?.cancel()
        qrJob = null
        qr.value = null
    }

    fun leave() {
        dismissQr()
        stopAwaiting()
    }

    /**
     * Looks for the advertising device with [address] read from a QR code and connects
     * to it once found.
     */
    private fun findAndConnect(address: String) {
        // Only one search runs at a time; each new QR read replaces the one before it.
        qrJob?.cancel()

        val session = bms.session.value
        // Already connected to this address: skip the search and just mark it as awaited.
        if (session?.device?.address == address && bms.linkState.value is LinkState.Connected) {
            qr.value = null
            awaiting.value = address
            return
        }

        stopScan()
        qrJob = viewModelScope.launch {
            // Set inside the job, so a job cancelled before it runs leaves qr unchanged.
            qr.value = QrStatus.Finding(address)
            val found = try {
                // Simulated devices are found without asking the radio.
                DevTools.simulatedAdvertisements.firstOrNull { it.address == address }
                    ?: scanner.find(address, QR_FIND_TIMEOUT)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                qr.value = QrStatus.Failed(scanFailedMessage(e))
                return@launch
            }
            // Keeping the address in NotFound lets retryQr() search again without a new read.
            if (found == null) {
                qr.value = QrStatus.NotFound(address)
                return@launch
            }
            qr.value = null
            // A device can be connected even when no brand matches; brandId is then null.
            val brand = brands.firstOrNull { it.matches(found) }
            startConnect(
                BmsDevice(
                    name = found.name?.takeIf { it.isNotBlank() } ?: "BMS",
                    address = found.address,
                    brandId = brand?.id,
                ),
                advertisement = found,
            )
        }
    }

    // endregion

    // region Debug

    private fun startConnect(device: BmsDevice, advertisement: Advertisement) {
        stopScan()
        // With no traffic log, the safe call skips the call, so describe() is not evaluated.
        DevTools.trafficLog?.info(describe(advertisement))
        // Set before connecting, so the screen already knows which device it waits on when the
        // repository's status changes.
        awaiting.value = device.address
        bms.connect(device)
    }

    /** A summary of the advertisement, written to the traffic log before connecting. */
    private fun describe(advertisement: Advertisement): String {
        val advertised = advertisement.serviceUuids
            .map { runCatching { UUID.fromString(it).shortLabel() }.getOrDefault(it) }
        val brand = brands.firstOrNull { it.matches(advertisement) }?.name ?: "not recognised"
        return buildList {
            add("Connecting to ${advertisement.address}")
            add("Advertised name: ${advertisement.name ?: "(none)"}")
            add("Signal: ${advertisement.rssi} dBm")
            // An empty list joins to an empty string, which becomes "(none)".
            add("Advertised services: ${advertised.joinToString().ifEmpty { "(none)" }}")
            add("Recognised as: $brand")
            add("Raw advertisement: ${advertisement.raw ?: "(not captured)"}")
        }.joinToString("\n")
    }

    // endregion

    private fun scanFailedMessage(e: Exception): String = when (e) {
        is ScanFailedException ->
            "Scanning failed (code ${e.errorCode}). Wait a moment and scan again."
        else -> "Scanning failed: ${e.message}"
    }

    private companion object {
        /**
         * Scans end by themselves after 30 s unless stopScan() ends them first.
         */
        const val SCAN_DURATION_MS = 30_000L

        // How long to look for the device named by a QR code.
        val QR_FIND_TIMEOUT = 10.seconds
    }
}
