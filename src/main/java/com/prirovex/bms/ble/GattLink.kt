package com.prirovex.bms.ble

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A GATT connection to a device: connect, receive notification chunks,
 * write, watch for drops and read the signal strength.
 */
interface GattLink {
    /** Connects and returns the discovered services with their characteristics. */
    suspend fun connect(): Map<UUID, List<UUID>>
    val chunks: Flow<ByteArray>
    suspend fun write(bytes: ByteArray)
    /**
     * A StateFlow, so a late collector still sees whether the link dropped.
     */
    val dropped: StateFlow<Boolean>
    /**
     * Null means no signal strength reading was obtained.
     */
    suspend fun readRssi(): Int?
    fun close()
}

/** Expands a 16-bit assigned number to the full Bluetooth base UUID. */
fun uuid16(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

/**
 * Base UUIDs shrink to four hex digits, e.g. 0000180f-0000-1000-8000-00805f9b34fb gives 180f. Any
 * other UUID stays whole.
 */
fun UUID.shortLabel(): String =
    toString().let { if (it.startsWith("0000") && it.endsWith("-0000-1000-8000-00805f9b34fb")) it.substring(4, 8) else it }

/** Lists each service with its characteristics, in short form. */
fun Map<UUID, List<UUID>>.describe(): List<String> = map { (service, chars) ->
    "${service.shortLabel()}: ${chars.joinToString { it.shortLabel() }}"
}
