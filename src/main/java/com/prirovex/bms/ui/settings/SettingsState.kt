/*
 * Immutable settings-screen snapshot; every field has a default, so SettingsState() serves as the
 * empty starting value before data arrives.
 */
package com.prirovex.bms.ui.settings

import com.prirovex.bms.data.Settings
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.LinkState

data class SettingsState(
    val settings: Settings = Settings(),
    val device: BmsDevice? = null,
    val link: LinkState = LinkState.Disconnected,
    val info: BmsInfo? = null,
    val cellCount: Int? = null,
)
