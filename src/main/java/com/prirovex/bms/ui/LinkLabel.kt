package com.prirovex.bms.ui

import com.prirovex.bms.domain.LinkState
import com.prirovex.bms.ui.components.ChipTone

/** The status text for [state] and the tone of its dot. */
fun linkLabel(state: LinkState): Pair<String, ChipTone> = when (state) {
    LinkState.Disconnected -> "Disconnected" to ChipTone.ERROR
    LinkState.Connecting -> "Connecting…" to ChipTone.NEUTRAL
    is LinkState.Connected -> "Connected" to ChipTone.OK
    is LinkState.Reconnecting -> "Reconnecting (attempt ${state.attempt})" to ChipTone.NEUTRAL
}
