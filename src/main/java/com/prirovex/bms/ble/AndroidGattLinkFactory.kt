package com.prirovex.bms.ble

import android.content.Context

/** Real-mode [GattLinkFactory] backed by the Android BLE stack. */
class AndroidGattLinkFactory(private val context: Context) : GattLinkFactory {
    /**
     * Uses the application context, so a link never holds onto an activity.
     */
    override fun create(address: String, profile: GattProfile): GattLink =
        AndroidGattLink(context.applicationContext, address, profile)
}
