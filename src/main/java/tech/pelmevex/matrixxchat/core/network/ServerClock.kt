/*
 * Estimates the current server time by anchoring the latest server timestamp to the monotonic
 * clock and adding the time elapsed since then. observe keeps one sample at a time in an
 * AtomicReference. It flags the sample untrusted when the server-minus-wall offset moves too far
 * from the previous one. now reads the latest sample, or falls back to local wall time, untrusted
 * with zero offset, before any observe.
 */
package tech.pelmevex.matrixxchat.core.network

import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

/** Converts an observed server instant to monotonic elapsed time. */
class ServerClock(
    private val monotonicClock: MonotonicClock,
    private val wallClockMillis: () -> Long = System::currentTimeMillis,
    private val suspiciousJumpMillis: Long = 300_000L,
) {
    private val sample = AtomicReference<Sample?>()

    /** A sample is untrusted when its offset jumps more than [suspiciousJumpMillis] from the previous one. */
    fun observe(serverEpochMillis: Long) {
        val localWallMillis = wallClockMillis()
        val elapsed = monotonicClock.elapsedRealtimeMillis()
        val previous = sample.get()
        // The first sample is always trusted. For example, with a previous sample of server 11_000
        // and wall 10_000, the offset is 1_000. A new sample of server 412_000 and wall 11_000 has
        // an offset of 401_000. The offsets differ by 400_000, which is above 300_000, so the new
        // sample is untrusted.
        val trusted =
            previous == null ||
                abs(
                    (serverEpochMillis - localWallMillis) -
                        (previous.serverEpochMillis - previous.localWallMillis),
                ) <= suspiciousJumpMillis
        sample.set(Sample(serverEpochMillis, localWallMillis, elapsed, trusted))
    }

    fun now(): ServerTimeEstimate {
        val current = sample.get() ?: return ServerTimeEstimate(
            epochMillis = wallClockMillis(),
            trusted = false,
            offsetMillis = 0,
        )
        // Monotonic elapsed time is used so that wall-clock changes after the sample do not shift
        // the estimate.
        val elapsedDelta = monotonicClock.elapsedRealtimeMillis() - current.elapsedRealtimeMillis
        return ServerTimeEstimate(
            epochMillis = current.serverEpochMillis + elapsedDelta,
            trusted = current.trusted,
            offsetMillis = current.serverEpochMillis - current.localWallMillis,
        )
    }

    private data class Sample(
        val serverEpochMillis: Long,
        val localWallMillis: Long,
        val elapsedRealtimeMillis: Long,
        val trusted: Boolean,
    )
}
