/*
 * Builds the single LiveState the live screen observes by merging the repository's session, link,
 * info, snapshot and connect-status flows with settings and a locally held Bluetooth status. That
 * status is re-read whenever the availability source reports a change or refreshBluetooth is
 * called. retry and stopConnecting pass user actions on to the repository.
 */
package com.prirovex.bms.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovex.bms.ble.BluetoothAvailability
import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.data.BmsRepository
import com.prirovex.bms.data.SettingsRepository
import com.prirovex.bms.domain.BmsDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LiveViewModel(
    private val bms: BmsRepository,
    settings: SettingsRepository,
    private val bluetooth: BluetoothAvailability,
) : ViewModel() {
    /**
     * Seeded with a one-off read so the combined state has a Bluetooth value before any change
     * event arrives.
     */
    private val bluetoothStatus = MutableStateFlow(bluetooth.status())

    /**
     * Six sources exceed combine's typed overloads, so three are packed into a Triple and
     * destructured; sharing stops 5 seconds after the last subscriber leaves.
     */
    val state: StateFlow<LiveState> =
        combine(
            combine(bms.session, bms.linkState, bms.info, ::Triple),
            bms.snapshot,
            settings.settings,
            bms.connectStatus,
            bluetoothStatus,
        ) { (session, linkState, info), snapshot, appSettings, connectStatus, status ->
            LiveState(
                connected = session != null,
                deviceName = session?.device?.name,
                linkState = linkState,
                info = info,
                snapshot = snapshot,
                tempUnit = appSettings.tempUnit,
                connectStatus = connectStatus,
                bluetoothStatus = status,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), LiveState())

    init {
        viewModelScope.launch {
            // Each change event triggers a fresh status read, so the event's own payload is
            // ignored.
            bluetooth.changes().collect { refreshBluetooth() }
        }
    }

    val permissions: Array<String>
        get() = bluetooth.requiredPermissions

    fun refreshBluetooth() {
        bluetoothStatus.value = bluetooth.status()
        // Every READY refresh notifies the repository, including repeated ones.
        if (bluetoothStatus.value == BluetoothStatus.READY) bms.bluetoothReady()
    }

    fun retry(device: BmsDevice) {
        // Reads status directly rather than the cached flow; without READY the device waits for
        // Bluetooth.
        if (bluetooth.status() == BluetoothStatus.READY) bms.connect(device) else bms.waitForBluetooth(device)
    }

    fun stopConnecting() {
        bms.disconnect()
    }
}
