/*
 * Merges stored settings with live connection data into one state stream and forwards user actions
 * to the two repositories: setters go to settings, disconnect and forget to the connection
 * repository.
 */
package com.prirovex.bms.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.prirovex.bms.data.BmsRepository
import com.prirovex.bms.data.SettingsRepository
import com.prirovex.bms.data.TempUnit
import com.prirovex.bms.ui.STOP_TIMEOUT_MS
import com.prirovex.bms.data.ThemeMode

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settings: SettingsRepository,
    private val bms: BmsRepository,
) : ViewModel() {

    /**
     * combine emits only once all five flows have each produced a value, then on any change; until
     * then collectors see the default SettingsState, and upstream stops STOP_TIMEOUT_MS after the
     * last subscriber leaves.
     */
    val state: StateFlow<SettingsState> = combine(
        settings.settings,
        bms.session,
        bms.linkState,
        bms.info,
        bms.snapshot,
    ) { s, session, link, info, snap ->
        SettingsState(
            settings = s,
            device = session?.device,
            link = link,
            info = info,
            cellCount = snap?.cellCount,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), SettingsState())

    /**
     * Each write runs in its own coroutine, so these calls return before the value is stored.
     */
    fun setAutoConnect(on: Boolean) { viewModelScope.launch { settings.setAutoConnect(on) } }
    fun setRefreshSeconds(seconds: Int) { viewModelScope.launch { settings.setRefreshSeconds(seconds) } }
    fun setTheme(theme: ThemeMode) { viewModelScope.launch { settings.setTheme(theme) } }
    fun setTempUnit(unit: TempUnit) { viewModelScope.launch { settings.setTempUnit(unit) } }

    fun disconnect() = bms.disconnect()

    fun forget() = bms.forget()
}
