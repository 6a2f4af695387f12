/*
 * STAND-IN for a JBD battery management board on Bluetooth LE, a device this machine lacks. It runs
 * inside Robolectric (the app's host) through the framework shadows, and is plugged in by the start
 * and the tests only: the app's own BleScanner, AndroidGattLink and JBD code talk to it unchanged.
 */
package com.prirovex.bms.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * One board with a pack state of its own. It advertises [name] (and the service FF00 when it has
 * the JBD service), accepts the app's GATT connection, reads each request the app writes on FF02
 * and answers registers 0x03, 0x04 and 0x05 on FF01, encoded from its state, in 20-byte
 * notifications.
 *
 * [reachable] false: every connection attempt fails as an out-of-range board's does (status 133).
 * [jbdService] false: the peripheral offers only a battery service, not FF00.
 */
class StandInBms(
    val address: String,
    val name: String?,
    rssi: Int = -58,
    @Volatile var reachable: Boolean = true,
    val jbdService: Boolean = true,
) {
    /** The signal strength the app reads; a change reaches a live link's next read. */
    @Volatile var rssi: Int = rssi
        set(value) {
            field = value
            link?.let { shadowOf(it).setRssi(value) }
        }

    /** How many basic-info (0x03) requests the board has answered. */
    @Volatile var basicInfoReads: Int = 0
        private set

    // ─── pack state ───
    @Volatile var cells: List<Double> = listOf(3.312, 3.318, 3.345, 3.301)
    @Volatile var current: Double = -2.5
    @Volatile var temperatures: List<Double> = listOf(25.0, 27.5)
    @Volatile var soc: Int = 87
    @Volatile var cycles: Int = 12
    @Volatile var protectionBits: Int = 0
    @Volatile var chargeMos: Boolean = true
    @Volatile var dischargeMos: Boolean = true
    @Volatile var balanceBits: Int = 0
    @Volatile var hardwareName: String = "SP04S034-JBD"
    @Volatile var nominalAh: Double = 100.0

    @Volatile private var link: BluetoothGatt? = null
    @Volatile private var appCallback: BluetoothGattCallback? = null

    private val notify = BluetoothGattCharacteristic(uuid16(0xFF01), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val write = BluetoothGattCharacteristic(
        uuid16(0xFF02),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val service = if (jbdService) {
        BluetoothGattService(uuid16(0xFF00), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(notify)
            addCharacteristic(write)
        }
    } else {
        BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, 0))
        }
    }

    /** Makes the board reachable at [address] through [adapter]: every connectGatt lands here. */
    fun install(adapter: BluetoothAdapter) {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** This board's advertisement as a scan result. */
    fun scanResult(adapter: BluetoothAdapter): ScanResult {
        val record = mutableListOf<Byte>()
        fun field(type: Int, data: ByteArray) {
            record += (data.size + 1).toByte()
            record += type.toByte()
            record += data.toList()
        }
        field(0x01, byteArrayOf(0x06))
        if (jbdService) field(0x03, byteArrayOf(0x00, 0xFF.toByte()))
        name?.let { field(0x09, it.toByteArray(Charsets.US_ASCII)) }
        return ScanResult(
            adapter.getRemoteDevice(address),
            ScanRecord.parseFromBytes(record.toByteArray()),
            rssi,
            SystemClock.elapsedRealtimeNanos(),
        )
    }

    /** Advertises (Bluetooth on): scans started later see the board, and so does every scan running now. */
    fun advertise(adapter: BluetoothAdapter) {
        val result = scanResult(adapter)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Drops the link as a board going out of range does (status 8, supervision timeout). */
    fun drop() {
        val gatt = link ?: return
        val callback = appCallback ?: return
        link = null
        val shadow = shadowOf(gatt)
        shadow.setGattCallback(null)
        shadow.notifyDisconnection(address)
        callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    val connected: Boolean get() = link != null

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (!reachable) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setRssi(rssi)
        // Sees what the app writes, then answers on the notify characteristic.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && link === gatt) link = null
                app.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val bytes = characteristic.value
                app.onCharacteristicWrite(gatt, characteristic, status)
                answer(bytes)?.asList()?.chunked(20)?.forEach {
                    app.onCharacteristicChanged(gatt, notify, it.toByteArray())
                }
            }
        })
        link = gatt
        appCallback = app
        shadow.notifyConnection(address)
    }

    /** The reply to a read request DD A5 reg 00 chk chk 77, or null for anything else. */
    fun answer(request: ByteArray?): ByteArray? {
        if (request == null || request.size != 7) return null
        val b = request.map { it.toInt() and 0xFF }
        if (b[0] != 0xDD || b[1] != 0xA5 || b[3] != 0 || b[6] != 0x77) return null
        if ((b[4] shl 8 or b[5]) != (0x10000 - b[2]) and 0xFFFF) return null
        val data = when (b[2]) {
            0x03 -> basicInfo().also { basicInfoReads++ }
            0x04 -> cells.flatMap { word((it * 1000).toInt()) }
            0x05 -> hardwareName.toByteArray(Charsets.US_ASCII).toList()
            else -> return null
        }
        return frame(b[2], data)
    }

    /** Register 0x03 by its layout: words big-endian, temperatures in tenths of a kelvin. */
    private fun basicInfo(): List<Byte> = buildList {
        addAll(word((cells.sum() * 100).toInt()))
        addAll(word(Math.round(current * 100).toInt() and 0xFFFF))
        addAll(word((nominalAh * soc).toInt()))
        addAll(word((nominalAh * 100).toInt()))
        addAll(word(cycles))
        addAll(word((24 shl 9) or (6 shl 5) or 1))
        addAll(word(balanceBits and 0xFFFF))
        addAll(word(balanceBits ushr 16))
        addAll(word(protectionBits))
        add(0x27)
        add(soc.toByte())
        add(((if (chargeMos) 1 else 0) or (if (dischargeMos) 2 else 0)).toByte())
        add(cells.size.toByte())
        add(temperatures.size.toByte())
        temperatures.forEach { addAll(word(Math.round(it * 10).toInt() + 2731)) }
    }

    private fun frame(register: Int, data: List<Byte>): ByteArray {
        val body = listOf(0.toByte(), data.size.toByte()) + data
        val sum = body.sumOf { it.toInt() and 0xFF }
        return (listOf(0xDD.toByte(), register.toByte()) + body + word((0x10000 - sum) and 0xFFFF) + 0x77.toByte()).toByteArray()
    }

    private fun word(value: Int): List<Byte> = listOf((value shr 8).toByte(), value.toByte())

    private companion object {
        fun uuid16(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))
    }
}
