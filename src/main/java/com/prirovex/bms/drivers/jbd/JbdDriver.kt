package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.ble.GattLink
import com.prirovex.bms.ble.GattLinkFactory
import com.prirovex.bms.ble.LinkKeeper
import com.prirovex.bms.dev.TrafficLog
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsDriver
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.LinkState
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * JBD over a [LinkKeeper]: a [JbdSession] on each link the keeper opens, polled for basic info and
 * cell voltages.
 */
class JbdDriver(
    private val scope: CoroutineScope,
    private val links: GattLinkFactory,
    private val log: TrafficLog?,
) : BmsDriver {
    @Volatile private var session: JbdSession? = null

    private val _info = MutableStateFlow<BmsInfo?>(null)
    override val info: StateFlow<BmsInfo?> = _info.asStateFlow()

    private val keeper = LinkKeeper(
        scope,
        open = { address -> links.create(address, JbdBrand.PROFILE) },
        log = log,
        onOpened = ::opened,
        onLost = {
            session?.close()
            session = null
        },
    )

    override val linkState: StateFlow<LinkState> = keeper.state

    override suspend fun connect(device: BmsDevice) = keeper.connect(device.address)

    /** Closing the keeper reports the loss, which closes the session. */
    override suspend fun disconnect() = keeper.close()

    override fun snapshots(interval: Duration): Flow<BmsSnapshot> = flow {
        while (true) {
            poll()?.let { emit(it) }
            delay(interval)
        }
    }

    private fun opened(link: GattLink) {
        val opened = JbdSession(link, scope, log)
        session = opened
        scope.launch {
            val model = opened.request(JbdRequest.HARDWARE)?.let { JbdParser.hardwareName(it.data) }
            if (session === opened) _info.value = BmsInfo(brand = "JBD", model = model, chemistry = null)
        }
    }

    /** One round: the signal strength, then 0x03 and 0x04. Null when a reply is missing or malformed. */
    private suspend fun poll(): BmsSnapshot? {
        val current = session ?: return null
        current.rssi()?.let(keeper::updateRssi)
        return try {
            val basic = current.request(JbdRequest.BASIC_INFO) ?: return null
            val cells = current.request(JbdRequest.CELL_VOLTAGES) ?: return null
            JbdParser.snapshot(
                JbdParser.basicInfo(basic.data),
                JbdParser.cellVoltages(cells.data),
                System.currentTimeMillis(),
            )
        } catch (e: JbdFormatException) {
            log?.error("Malformed reply: ${e.message}")
            null
        }
    }
}
