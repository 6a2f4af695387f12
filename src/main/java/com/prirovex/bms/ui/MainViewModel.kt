/*
 * Starts auto-connect once at creation, passing whether Bluetooth was READY at that moment, then
 * notifies the repository each time a change event finds Bluetooth READY.
 */
package com.prirovex.bms.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovex.bms.ble.BluetoothAvailability
import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.data.BmsRepository
import com.prirovex.bms.data.Settings
import com.prirovex.bms.data.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(
    settings: SettingsRepository,
    bms: BmsRepository,
    bluetooth: BluetoothAvailability,
) : ViewModel() {

    /**
     * Shared eagerly so settings load even with no observer; null until the first value arrives.
     */
    val settings: StateFlow<Settings?> =
        settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch { bms.autoConnect(bluetooth.status() == BluetoothStatus.READY) }
        viewModelScope.launch {
            bluetooth.changes().collect {
                if (bluetooth.status() == BluetoothStatus.READY) bms.bluetoothReady()
            }
        }
    }
}
