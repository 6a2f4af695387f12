package com.prirovex.bms.domain

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The contract every manufacturer driver implements.
 */
interface BmsDriver {
    /**
     * Null while no BMS identity has been resolved, such as before connecting.
     */
    val info: StateFlow<BmsInfo?>
    val linkState: StateFlow<LinkState>

    suspend fun connect(device: BmsDevice)
    suspend fun disconnect()

    /**
     * Snapshots of the BMS, polled every [interval].
     */
    fun snapshots(interval: Duration): Flow<BmsSnapshot>
}
