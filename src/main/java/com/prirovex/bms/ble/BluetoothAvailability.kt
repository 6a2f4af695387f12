/*
 * Reports whether a BLE session can start now and signals when that answer may have changed.
 * status() checks hardware support, permissions, adapter state and, below Android 12, location
 * services in that order, and returns the first one that fails. changes() emits Unit on
 * adapter-state or location-provider broadcasts, so a collector re-reads status() after each
 * emission.
 */
package com.prirovex.bms.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@SuppressLint("MissingPermission")
class BluetoothAvailability(private val context: Context) {
    /**
     * From Android 12 (S), the scan and connect permissions cover BLE. Older versions need fine
     * location instead.
     */
    val requiredPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasPermissions(): Boolean = requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Order matters: a device without an adapter reports UNSUPPORTED even when permissions are
     * missing, and permissions are checked before isEnabled is read.
     */
    fun status(): BluetoothStatus {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BluetoothStatus.UNSUPPORTED
        if (!hasPermissions()) return BluetoothStatus.NEEDS_PERMISSION
        if (!adapter.isEnabled) return BluetoothStatus.BLUETOOTH_OFF
        // Location services only gate BLE below Android 12. A missing LocationManager counts as
        // location being off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val location = context.getSystemService(LocationManager::class.java)
            if (location == null || !LocationManagerCompat.isLocationEnabled(location))
                return BluetoothStatus.LOCATION_OFF
        }
        return BluetoothStatus.READY
    }

    fun changes(): Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { trySend(Unit) }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Emits once right away, so a collector gets a first value before any broadcast arrives.
        trySend(Unit)
        // Unregisters when the collector cancels, so the receiver lives only as long as the flow.
        awaitClose { context.unregisterReceiver(receiver) }
    }
}
