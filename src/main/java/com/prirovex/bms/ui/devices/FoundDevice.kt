package com.prirovex.bms.ui.devices

import com.prirovex.bms.domain.Advertisement
import com.prirovex.bms.domain.BmsBrand

/** A discovered BMS ready for the result rows, with a stable display name. */
data class FoundDevice(val advertisement: Advertisement, val brand: BmsBrand?) {
    /** Broadcast name if present, else a placeholder — some vendors advertise none. */
    val name: String get() = advertisement.name?.takeIf { it.isNotBlank() } ?: "Unknown device"
    /**
     * Uses the same null-or-blank test as name, so this is false exactly when name falls back to
     * the placeholder.
     */
    val hasName: Boolean get() = !advertisement.name.isNullOrBlank()
}
