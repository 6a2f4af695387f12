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
