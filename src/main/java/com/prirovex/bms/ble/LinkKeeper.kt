package com.prirovex.bms.ble

import com.prirovex.bms.dev.TrafficLog
import com.prirovex.bms.domain.BmsConnectException
import com.prirovex.bms.domain.LinkState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Opens a GATT link to a battery, keeps it open and rebuilds it after each drop, publishing
 * the link's state in [state].
 *
 * What this class does:
 * 1. Connect, retrying a failed attempt a few times with a growing pause.
 * 2. Hold the link open until it reports a drop, and rebuild it after each drop with the
 *    longer backoff.
 * 3. While reconnecting, surface `Reconnecting(attempt)` so the UI can say so.
 * 4. Close every link that failed to connect before building the next one.
 */
class LinkKeeper(
    private val scope: CoroutineScope,
    private val open: (address: String) -> GattLink,
    private val log: TrafficLog?,
    private val onOpened: (GattLink) -> Unit,
    private val onLost: () -> Unit,
) {
    private val _state = MutableStateFlow<LinkState>(LinkState.Disconnected)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    @Volatile private var job: Job? = null
    @Volatile private var link: GattLink? = null

    /**
     * Open the link and keep it open until [close]. Throws if the initial connect fails after
     * every retry.
     */
    suspend fun connect(address: String) {
        _state.value = LinkState.Connecting
        val first = try {
            openWithRetries(address)
        } catch (e: BmsConnectException) {
            // Reset so the state does not stay at Connecting after a failed connect.
            _state.value = LinkState.Disconnected
            throw e
        }

        publish(first)
        // Started only after publish, so the link is already set when watching begins.
        job = scope.launch { keepOpen(address, first) }
    }

    /**
     * The signal strength, refreshed only while connected.
     */
    fun updateRssi(rssi: Int) {
        // Readings that arrive while connecting or reconnecting are dropped.
        if (_state.value is LinkState.Connected) _state.value = LinkState.Connected(rssi = rssi)
    }

    fun close() {
        // Cancel the keeper before closing the link, so a drop caused by this close is not
        // rebuilt.
        job?.cancel()
        job = null
        link?.close()
        link = null
        onLost()
        _state.value = LinkState.Disconnected
    }

    // ─── connect ───

    private suspend fun openWithRetries(address: String): GattLink {
        var lastError = "Couldn't connect"
        repeat(INITIAL_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(INITIAL_RETRY_DELAY_MS * attempt) // 1 s, then 2 s

            // Each attempt gets a fresh link, and every one that fails is closed before the next.
            val candidate = open(address)
            try {
                logServices(candidate.connect())
                return candidate
            } catch (e: GattServiceMissing) {
                // The expected service is missing, so give up without retrying.
                candidate.close()
                logServices(e.services)
                log?.error("The expected service isn't on this board")
                throw BmsConnectException.NotSupported(e.services.describe())
            } catch (e: Exception) {
                candidate.close()
                // Catching Exception also catches coroutine cancellation, so it is rethrown once
                // the candidate is closed; otherwise close() could not stop the retry loop.
                if (e is CancellationException) throw e
                lastError = e.message ?: lastError
                log?.error("Connect attempt ${attempt + 1} failed: $lastError")
            }
        }
        // Carries the last failure's message, or the default if none had one.
        throw BmsConnectException.Unreachable(lastError)
    }

    private fun publish(candidate: GattLink) {
        link = candidate
        onOpened(candidate)
        // The signal strength stays unknown until updateRssi is first called.
        _state.value = LinkState.Connected(rssi = null)
    }

    // ─── keep it open ───

    private suspend fun keepOpen(address: String, first: GattLink) {
        var current = first
        while (true) {
            // Wait until the link reports that it dropped.
            current.dropped.first { it }
            log?.info("Link dropped")
            onLost()
            current.close()
            // Cleared so that close() during the reconnect does not close this link a second time.
            link = null

            val reopened = reopen(address)
            publish(reopened)
            current = reopened
        }
    }

    /** Keep trying until it answers. */
    private suspend fun reopen(address: String): GattLink {
        var attempt = 0
        while (true) {
            attempt++
            _state.value = LinkState.Reconnecting(attempt)
            // The pause comes before every attempt, the first included: attempts 1 to 5 wait 1, 2,
            // 4, 8 and 15 s.
            delay(backoffMs(attempt))

            val candidate = open(address)
            try {
                logServices(candidate.connect())
                return candidate
            } catch (e: Exception) {
                // Close before trying again.
                candidate.close()
                // Rethrowing cancellation lets close() end this loop, which otherwise runs until a
                // connect succeeds.
                if (e is CancellationException) throw e
                log?.error("Reconnect attempt $attempt failed: ${e.message}")
            }
        }
    }

    private fun logServices(services: Map<UUID, List<UUID>>) {
        log?.info("Services found:\n" + services.describe().joinToString("\n"))
    }

    companion object {
        const val INITIAL_ATTEMPTS = 3
        const val INITIAL_RETRY_DELAY_MS = 1_000L

        /**
         * 1 s, 2 s, 4 s, 8 s, *then* 15 s.
         */
        fun backoffMs(attempt: Int): Long =
            when (attempt) {
                1 -> 1_000L
                2 -> 2_000L
                3 -> 4_000L
                4 -> 8_000L
                else -> 15_000L
            }
    }
}
