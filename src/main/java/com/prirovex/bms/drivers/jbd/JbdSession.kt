package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.ble.GattLink
import com.prirovex.bms.dev.TrafficLog
import com.prirovex.bms.dev.toHex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sequences JBD request/response over a [GattLink]: one outstanding command at a time, a short
 * receive deadline, and one resend if nothing arrives.
 *
 * Responses are correlated by the register they answer, not by arrival order, so a late or
 * unrelated frame is skipped rather than taken as the reply to the request in flight.
 */
class JbdSession(
  private val link: GattLink,
  scope: CoroutineScope,
  private val log: TrafficLog?,
) {
  private val assembler = JbdFrameAssembler()
  private val assemblerLock = Mutex()

  // Unbounded: frames decoded by the reader below wait here until a request takes them.
  private val responses = Channel<JbdResponse>(Channel.UNLIMITED)

  // Only one request may be in flight.
  private val queue = Mutex()

  /**
   * UNDISPATCHED runs the collector up to its first suspension before the constructor returns, so
   * chunks arriving right after the first write are not missed.
   */
  private val reader: Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
    link.chunks.collect { chunk ->
      log?.rx(chunk)
      // request() resets the assembler from another coroutine, so feed and reset share this lock.
      for (event in assemblerLock.withLock { assembler.feed(chunk) }) {
        when (event) {
          is JbdFrameEvent.Frame -> responses.trySend(event.response)
          is JbdFrameEvent.Rejected -> log?.error("Discarded (${event.reason}): ${event.bytes.toHex()}")
        }
      }
    }
  }

  /** Sends [request] and waits for its matching reply, or null on timeout/write failure. */
  suspend fun request(request: JbdRequest): JbdResponse? = queue.withLock {
    // Worst case two attempts of 1 000 ms each, about 2 s plus write time, all while holding the
    // queue lock.
    repeat(ATTEMPTS) { attempt ->
      assemblerLock.withLock { assembler.reset() }
      // Drop any stale replies so they can't be mistaken for the answer to the request about
      // to go out.
      while (responses.tryReceive().isSuccess) {}

      val bytes = request.encode()
      log?.tx(bytes)
      try {
        link.write(bytes)
      } catch (e: Exception) {
        // Rethrown so a cancelled caller is cancelled rather than seeing null.
        if (e is CancellationException) throw e
        log?.error("Write failed: ${e.message}")
        // A failed write is not retried.
        return@withLock null
      }

      val response = withTimeoutOrNull(TIMEOUT_MS) {
        var candidate = responses.receive()
        // Replies for other registers are consumed and dropped here.
        while (candidate.register != request.register) candidate = responses.receive()
        candidate
      }
      if (response != null) return@withLock response

      log?.error("No reply to ${request.name}${if (attempt == 0) ", retrying" else ""}")
    }
    null
  }

  suspend fun rssi(): Int? = try {
    link.readRssi()
  } catch (e: Exception) {
    if (e is CancellationException) throw e
    null
  }

  fun close() {
    reader.cancel()
  }

  companion object {
    const val ATTEMPTS = 2
    const val TIMEOUT_MS = 1_000L
  }
}
