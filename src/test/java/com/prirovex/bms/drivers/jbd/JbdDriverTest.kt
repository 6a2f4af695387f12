/*
 * Drives JbdDriver, built through JbdBrand, with a GattLinkFactory that hands out a DrivenLink on
 * each connect attempt. Each link answers a written request by framing answer's payload for the
 * requested register with reply and emitting it as 20-byte notification chunks. The failures queue
 * decides whether each new link's connect throws, and links records every link built so tests can
 * count attempts. The tests cover connecting and polling, rebuilding a dropped link, skipping a
 * malformed reply, and the two kinds of connect failure.
 */
package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.ble.GattLink
import com.prirovex.bms.ble.GattLinkFactory
import com.prirovex.bms.ble.GattServiceMissing
import com.prirovex.bms.ble.LinkException
import com.prirovex.bms.domain.BmsConnectException
import com.prirovex.bms.domain.BmsDevice
import com.prirovex.bms.domain.BmsInfo
import com.prirovex.bms.domain.LinkState
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** JbdDriver, built as JbdBrand builds it, over links that the test drives. */
class JbdDriverTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** A link whose peer answers each request with [answer]'s payload, or not at all for null. */
    private inner class DrivenLink(private val failure: Exception?) : GattLink {
        // The buffer lets write emit all of a reply's chunks without suspending while the driver's
        // collector catches up.
        override val chunks = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
        override val dropped = MutableStateFlow(false)

        // A queued failure is thrown in place of the service map, and otherwise the map lists the
        // profile's notify and write characteristics.
        override suspend fun connect(): Map<UUID, List<UUID>> {
            failure?.let { throw it }
            return mapOf(JbdBrand.PROFILE.service to listOf(JbdBrand.PROFILE.notify, JbdBrand.PROFILE.write))
        }

        override suspend fun write(bytes: ByteArray) {
            // Byte 2 of an encoded request is the register, as in DD A5 03 … for basic info.
            val register = bytes[2].toInt()
            // A null answer leaves the request unanswered.
            val data = answer(register) ?: return
            // Chunks of 20 bytes split longer replies across notifications, so the driver has to
            // reassemble them.
            reply(register, data).asList().chunked(20).forEach { chunks.emit(it.toByteArray()) }
        }

        // The fixed RSSI is what LinkState.Connected(-61) reports.
        override suspend fun readRssi(): Int = -61
        override fun close() {
            // Setting dropped is also how a test simulates a lost link.
            dropped.value = true
        }
    }

    private val basic = ByteArray(23).also {
        // 0x052E is 1326, which reads as 13.26 V, byte 19 is a state of charge of 64, and byte 21
        // declares 2 cells with zero probes.
        it[0] = 0x05; it[1] = 0x2E // 13.26 V
        it[19] = 64
        it[21] = 2
    }
    private var answer: (Int) -> ByteArray? = { register ->
        when (register) {
            0x03 -> basic
            // 0x0CF0 is 3312 and 0x0CF6 is 3318, read as 3.312 V and 3.318 V.
            0x04 -> byteArrayOf(0x0C, 0xF0.toByte(), 0x0C, 0xF6.toByte())
            else -> "SP02S001".toByteArray()
        }
    }
    /**
     * removeFirstOrNull yields null once the queue is empty, so later links connect normally.
     */
    private val failures = ArrayDeque<Exception?>()
    private val links = mutableListOf<DrivenLink>()
    private val driver = JbdBrand(scope, GattLinkFactory { _, profile ->
        assertEquals(JbdBrand.PROFILE, profile)
        DrivenLink(failures.removeFirstOrNull()).also { links += it }
    }, null).create()
    private val device = BmsDevice("SP02S001", "C8:47:8C:10:22:01", "jbd")

    @After
    fun stop() {
        // The driver is disconnected before the scope is cancelled, so its link is closed first.
        runBlocking { driver.disconnect() }
        scope.cancel()
    }

    @Test
    fun connectsPollsAndRebuildsADroppedLink() = runBlocking<Unit> {
        driver.connect(device)
        // The hardware reply's name fills BmsInfo, with the brand shown as JBD.
        assertEquals(BmsInfo("JBD", "SP02S001", null), withTimeout(5_000) { driver.info.first { it != null } })

        val snapshot = withTimeout(5_000) { driver.snapshots(50.milliseconds).first() }
        assertEquals(13.26 to 64, snapshot.packVoltage to snapshot.soc)
        assertEquals(listOf(3.312, 3.318), snapshot.cellVoltages)
        assertEquals(LinkState.Connected(-61), driver.linkState.value)

        // The drop is simulated on the only link so far, which should make the driver start
        // reconnect attempt 1.
        links.single().dropped.value = true
        withTimeout(5_000) { driver.linkState.first { it == LinkState.Reconnecting(1) } }
        withTimeout(5_000) { driver.linkState.first { it is LinkState.Connected } }
        // Reconnecting built a second link rather than reusing the first.
        assertEquals(2, links.size)
        withTimeout(5_000) { driver.snapshots(50.milliseconds).first() }
    }

    @Test
    fun aMalformedReplySkipsTheRound() = runBlocking<Unit> {
        var first = true
        val good = answer
        // Only the first basic-info request gets a 5-byte payload, too short for its layout, and
        // every later request gets the good one.
        answer = { register -> if (register == 0x03 && first) ByteArray(5).also { first = false } else good(register) }
        driver.connect(device)
        val snapshot = withTimeout(5_000) { driver.snapshots(50.milliseconds).first() }
        // The bad round is skipped rather than ending the flow, and the next round still yields
        // SOC 64.
        assertEquals(64, snapshot.soc)
    }

    @Test
    fun aPeerWithoutTheServiceFailsAtOnceAndAnUnreachableOneAfterThreeTries() = runBlocking<Unit> {
        // A missing service fails as NotSupported after one link, with no retry.
        failures += GattServiceMissing(emptyMap())
        assertThrows(BmsConnectException.NotSupported::class.java) { runBlocking { driver.connect(device) } }
        assertEquals(1, links.size)

        repeat(3) { failures += LinkException("No answer from the BMS") }
        val unreachable = assertThrows(BmsConnectException.Unreachable::class.java) { runBlocking { driver.connect(device) } }
        assertEquals("No answer from the BMS", unreachable.message)
        // Three unreachable tries add three links to the earlier one, for four in total, and the
        // driver ends Disconnected.
        assertEquals(4, links.size)
        assertEquals(LinkState.Disconnected, driver.linkState.value)
    }
}
