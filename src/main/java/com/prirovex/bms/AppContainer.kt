/*
 * Builds the objects shared for the whole process: one coroutine scope, a GATT link factory passed
 * through DevTools, settings storage, the list of brand drivers, the BMS repository that ties them
 * together, the BLE scanner and the Bluetooth availability check.
 */
package com.prirovex.bms

import android.content.Context
import com.prirovex.bms.ble.AndroidGattLinkFactory
import com.prirovex.bms.ble.BleScanner
import com.prirovex.bms.ble.BluetoothAvailability
import com.prirovex.bms.data.BmsRepository
import com.prirovex.bms.data.SettingsRepository
import com.prirovex.bms.dev.DevTools
import com.prirovex.bms.drivers.jbd.JbdBrand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Manual DI container.
 * Owns app-scoped singletons shared by all screens.
 */
class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others running in this
     * shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val links = DevTools.linkFactory(AndroidGattLinkFactory(context))

    val settings = SettingsRepository(context)
    val brands = listOf(
        JbdBrand(scope, links, DevTools.trafficLog),
    )
    /**
     * Properties initialise top to bottom, so settings and brands must stay declared above this
     * line.
     */
    val bms = BmsRepository(scope, settings, brands, DevTools.demo, DevTools::isSimulated)
    val scanner = BleScanner(context)
    val bluetooth = BluetoothAvailability(context)
}
