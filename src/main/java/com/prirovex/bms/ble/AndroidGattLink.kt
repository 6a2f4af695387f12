/*
 * Wraps Android's BluetoothGatt for one peer address. connect opens an LE connection, waits for
 * the connection callback, discovers services, finds the profile's service with its notify and
 * write characteristics, and switches notifications on through the CCCD. After that, write and
 * readRssi send requests, and every notification from the notify characteristic is copied into
 * chunks. The callback object completes whichever deferred, pending or pendingRssi, that operation
 * or readRssi has set while holding the shared Mutex, so each request waits for its own callback
 * or a timeout. A disconnect or close sets dropped, wakes any waiter and makes later operations
 * throw.
 */
package com.prirovex.bms.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * GattLink over android.bluetooth.BluetoothGatt. No BLE library in the way,
 * just the framework call and the callbacks it answers with.
 *
 * Operations run one at a time, so at most one is pending and answers don't
 * need matching to requests.
 */
class AndroidGattLink(
  private val context: Context,
  private val address: String,
  private val profile: GattProfile,
) : GattLink {

  /**
   * Set by connect and cleared by close; while it is null, requireGatt throws and readRssi returns
   * null.
   */
  @Volatile private var gatt: BluetoothGatt? = null

  /** Completes when the pending operation's callback comes back. GATT errors don't throw. */
  @Volatile private var pending: CompletableDeferred<Int>? = null

  /** Completes with the peer's signal strength, or null when the read didn't happen. */
  @Volatile private var pendingRssi: CompletableDeferred<Int?>? = null

  /**
   * Stays null until connect has found the write characteristic, so write throws "Not connected"
   * before that point.
   */
  @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null

  /**
   * The 64-slot buffer lets tryEmit succeed from the callback without suspending; when it is full,
   * tryEmit returns false and the chunk is lost, and with no collector every chunk is discarded.
   */
  private val _chunks = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
  override val chunks: Flow<ByteArray> = _chunks.asSharedFlow()

  /**
   * Starts false and only ever becomes true, on a disconnect or on close.
   */
  private val _dropped = MutableStateFlow(false)
  override val dropped: StateFlow<Boolean> = _dropped.asStateFlow()

  /**
   * A CompletableDeferred completes only once, so the first connection outcome sticks and any
   * later state change cannot alter it.
   */
  private val connected = CompletableDeferred<Boolean>()

  /** Serialises GATT operations: the stack can't take two at once. */
  private val operations = Mutex()

  /**
   * Turns framework callbacks into completions of the deferred that the waiting coroutine holds.
   */
  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        connected.complete(true)
        return
      }
      // A connected state that arrives with a non-success status also counts as a drop.
      if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
        Log.i(TAG, "Disconnected from $address (status $status)")
        // Wakes whatever awaits the connection or an operation result.
        connected.complete(false)
        pending?.complete(BluetoothGatt.GATT_FAILURE)
        pendingRssi?.complete(null)
        markDropped()
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      pending?.complete(status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      pending?.complete(status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      pending?.complete(status)
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
      pendingRssi?.complete(if (status == BluetoothGatt.GATT_SUCCESS) rssi else null)
    }

    // Both overloads, because which one fires depends on the API level.
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      // copyOf gives each chunk its own array, separate from the one passed into the callback.
      if (characteristic.uuid == profile.notify) _chunks.tryEmit(value.copyOf())
    }

    @Deprecated("Replaced by the overload with value on Android 13")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      // The SDK check keeps this overload from emitting on Android 13 and later, where the value
      // overload emits instead, so no chunk is sent twice.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.uuid == profile.notify) {
        characteristic.value?.let { _chunks.tryEmit(it.copyOf()) }
      }
    }
  }

  @SuppressLint("MissingPermission")
  override suspend fun connect(): Map<UUID, List<UUID>> {
    val manager = context.getSystemService(BluetoothManager::class.java)
      ?: throw LinkException("This phone has no Bluetooth")
    val adapter = manager.adapter ?: throw LinkException("This phone has no Bluetooth")
    if (!adapter.isEnabled) throw LinkException("Bluetooth is off")

    val device = try {
      adapter.getRemoteDevice(address)
    } catch (e: IllegalArgumentException) {
      throw LinkException("Invalid address $address")
    }

    // autoConnect false asks for a direct attempt, and TRANSPORT_LE forces Low Energy even on
    // dual-mode devices.
    gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
      ?: throw LinkException("Couldn't start a connection")

    // withTimeoutOrNull gives null on timeout and the callback gives false on disconnect; both end
    // in the same exception.
    if (withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() } != true) {
      throw LinkException("No answer from the BMS")
    }

    val discovered = operation("discover services") { it.discoverServices() }
    if (discovered != BluetoothGatt.GATT_SUCCESS) {
      throw LinkException("Service discovery failed ($discovered)")
    }

    val g = requireGatt()
    // The map of service UUID to its characteristic UUIDs is logged, returned, and carried by
    // GattServiceMissing so the caller can report what the peer offers.
    val services = g.services.associate { service ->
      service.uuid to service.characteristics.map { it.uuid }
    }
    Log.i(TAG, "Services on $address: ${services.describe()}")

    val service = g.getService(profile.service) ?: throw GattServiceMissing(services)
    val notify = service.getCharacteristic(profile.notify) ?: throw GattServiceMissing(services)
    val write = service.getCharacteristic(profile.write) ?: throw GattServiceMissing(services)
    writeCharacteristic = write

    if (!g.setCharacteristicNotification(notify, true)) {
      throw LinkException("Couldn't turn on notifications")
    }
    // Without this descriptor write the peer never sends a single byte.
    val cccd = notify.getDescriptor(CCCD) ?: throw LinkException("Notify characteristic has no CCCD")
    // Notification is chosen when the characteristic supports it; otherwise indication is assumed.
    val enable =
      if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      } else {
        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
      }
    // This goes through operation so that the call waits for onDescriptorWrite and not just for
    // the write to start.
    val written = operation("enable notifications") { writeDescriptor(it, cccd, enable) }
    if (written != BluetoothGatt.GATT_SUCCESS) {
      throw LinkException("Couldn't turn on notifications ($written)")
    }
    return services
  }

  override suspend fun write(bytes: ByteArray) {
    val characteristic = writeCharacteristic ?: throw LinkException("Not connected")
    // Use unacknowledged writes when the characteristic allows them.
    val type =
      if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      } else {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      }
    // result is the status from onCharacteristicWrite, or GATT_FAILURE if the link dropped while
    // waiting.
    val result = operation("write") { writeCharacteristic(it, characteristic, bytes, type) }
    if (result != BluetoothGatt.GATT_SUCCESS) throw LinkException("Write failed ($result)")
  }

  /**
   * Returns null when not connected, when the read couldn't start, or when
   * the peer didn't answer in time.
   */
  @SuppressLint("MissingPermission")
  override suspend fun readRssi(): Int? =
    operations.withLock {
      val g = gatt ?: return@withLock null
      // Once the link has dropped, no callback will ever come, so this returns at once rather than
      // waiting out the timeout.
      if (_dropped.value) return@withLock null

      val deferred = CompletableDeferred<Int?>()
      // Kept separate from pending because the RSSI callback yields a nullable reading, not a
      // status.
      pendingRssi = deferred
      try {
        // readRemoteRssi() reports whether it could start, not the result.
        if (!g.readRemoteRssi()) return@withLock null
        // Null here means the read timed out; a failed status becomes null inside
        // onReadRemoteRssi.
        withTimeoutOrNull(OPERATION_TIMEOUT_MS) { deferred.await() }
      } finally {
        pendingRssi = null
      }
    }

  @SuppressLint("MissingPermission")
  override fun close() {
    // disconnect comes before close so the peer link is torn down before the client handle is
    // released.
    gatt?.let {
      it.disconnect()
      it.close()
    }
    gatt = null
    markDropped()
  }

  private fun markDropped() {
    _dropped.value = true
    // Fails a waiting operation with GATT_FAILURE, so its caller sees a failed status at once
    // rather than after OPERATION_TIMEOUT_MS.
    pending?.complete(BluetoothGatt.GATT_FAILURE)
  }

  private fun requireGatt(): BluetoothGatt = gatt ?: throw LinkException("Not connected")

  /** Runs one GATT operation at a time and waits for its callback. */
  @SuppressLint("MissingPermission")
  private suspend fun operation(name: String, start: (BluetoothGatt) -> Boolean): Int =
    operations.withLock {
      // Checked under the lock, so an operation queued behind one that saw the drop fails straight
      // away.
      if (_dropped.value) throw LinkException("Link dropped")
      val g = requireGatt()
      val deferred = CompletableDeferred<Int>()
      // Set before start runs, so even a callback that fires immediately finds the deferred.
      pending = deferred
      try {
        if (!start(g)) throw LinkException("Couldn't $name")
        // A GATT error comes back as a status for the caller to compare, while a missing answer
        // throws; for example, a status of GATT_FAILURE returns, but no callback within 3000 ms
        // throws "No answer to write".
        withTimeoutOrNull(OPERATION_TIMEOUT_MS) { deferred.await() } ?: throw LinkException("No answer to $name")
      } finally {
        pending = null
      }
    }

  @SuppressLint("MissingPermission")
  @Suppress("DEPRECATION")
  private fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean {
    // On Android 13 and later the call returns a status code, which is mapped to the Boolean that
    // operation expects; earlier, the value is staged on the descriptor first.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
    } else {
      descriptor.value = value
      gatt.writeDescriptor(descriptor)
    }
  }

  @SuppressLint("MissingPermission")
  @Suppress("DEPRECATION")
  private fun writeCharacteristic(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
    type: Int,
  ): Boolean {
    // This follows the same split as writeDescriptor: on older versions the write type and value
    // are set on the characteristic before the call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeCharacteristic(characteristic, value, type) == BluetoothGatt.GATT_SUCCESS
    } else {
      characteristic.writeType = type
      characteristic.value = value
      gatt.writeCharacteristic(characteristic)
    }
  }

  private companion object {
    const val TAG = "AndroidGattLink"

    /**
     * This is how long connect waits for the first connection callback before giving up.
     */
    const val CONNECT_TIMEOUT_MS = 10_000L
    /**
     * This applies to each single operation and RSSI read, counted from the moment the request has
     * started.
     */
    const val OPERATION_TIMEOUT_MS = 3_000L

    /** Client Characteristic Configuration Descriptor. */
    val CCCD = uuid16(0x2902)
  }
}
