/*
 * Turns Android BLE scan callbacks into a Flow of Advertisement values. Each collection starts its
 * own low-latency scan and stops it when the collector finishes. find collects that flow until an
 * address matches or the timeout passes, and toAdvertisement converts each ScanResult.
 */
package com.prirovex.bms.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.prirovex.bms.dev.toHex
import com.prirovex.bms.domain.Advertisement
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlin.time.Duration

/** Scans for BLE advertisements. */
class BleScanner(private val context: Context) {

    fun scan(): Flow<Advertisement> = callbackFlow {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val scanner = adapter?.bluetoothLeScanner
        // If the service, adapter or LE scanner is missing, the flow fails with
        // ScanFailedException(-1) instead of ending empty.
        if (scanner == null) {
            close(ScanFailedException(-1))
            return@callbackFlow
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // trySend does not suspend inside the callback, so a result is dropped when the
                // channel buffer is full.
                trySend(result.toAdvertisement())
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { trySend(it.toAdvertisement()) }
            }

            override fun onScanFailed(errorCode: Int) {
                // Closing here also runs the awaitClose block below, which stops the scan.
                close(ScanFailedException(errorCode))
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(null, settings, callback)
        // awaitClose keeps the scan running until the collector cancels or the flow is closed. Any
        // exception from stopScan is swallowed.
        awaitClose {
            runCatching { scanner.stopScan(callback) }
        }
    }

    /** Scan until [address] is seen (case-insensitive), or [timeout] elapses. */
    suspend fun find(address: String, timeout: Duration): Advertisement? =
        withTimeoutOrNull(timeout) {
            // first cancels the flow after a match, which stops the scan. A timeout returns null.
            scan().first { it.address.equals(address, ignoreCase = true) }
        }

    private fun ScanResult.toAdvertisement(): Advertisement {
        val r = scanRecord
        // The name from the scan record comes first. Any exception from reading device.name
        // becomes null.
        val name = r?.deviceName ?: runCatching { device.name }.getOrNull()
        return Advertisement(
            name = name,
            address = device.address,
            rssi = rssi,
            serviceUuids = r?.serviceUuids?.map { it.uuid.toString().lowercase() } ?: emptyList(),
            raw = r?.bytes?.let { it.trimTrailing().toHex() },
        )
    }

    /** Drops trailing zero bytes. */
    private fun ByteArray.trimTrailing(): ByteArray {
        var end = size
        // For example, with size 5 and the last two bytes zero, end stops at 3. An all-zero array
        // becomes empty.
        while (end > 0 && this[end - 1].toInt() == 0) end--
        return copyOf(end)
    }
}
