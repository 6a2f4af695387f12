/*
 * The host side of Robolectric, the app's host here: what Android and the person holding the phone
 * set outside the app (Bluetooth LE present, permissions, Bluetooth on or off with the broadcast
 * Android sends, boards nearby, a remembered board). Used by the start and the tests, never by the app.
 */
package com.prirovex.bms.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.prirovex.bms.AeApp
import com.prirovex.bms.domain.BmsDevice
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** A phone with Bluetooth LE; the app's permissions granted or not; Bluetooth on or off. */
    fun phone(permissions: Boolean = true, bluetoothOn: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        if (permissions) {
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        setBluetooth(bluetoothOn)
    }

    /** Switches Bluetooth, and tells the app as Android does. */
    fun setBluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        app.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts [boards] in range: each accepts connections and, with Bluetooth on, advertises. */
    fun nearby(vararg boards: StandInBms) {
        boards.forEach {
            it.install(adapter)
            if (adapter.isEnabled) it.advertise(adapter)
        }
    }

    /** The app remembers [board], as after an earlier connection. */
    fun remember(board: StandInBms) = runBlocking {
        (app as AeApp).container.settings.rememberDevice(BmsDevice(board.name ?: "BMS", board.address, "jbd"))
    }
}
