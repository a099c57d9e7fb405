/*
 * Projects the snapshot's server time forward by elapsed monotonic time, rounds the remaining wait
 * up to whole seconds, and picks a block reason for the UI state.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal object SlowModePolicy {
    private const val MILLIS_PER_SECOND = 1_000L

    fun evaluate(
        snapshot: SlowModeCapabilitySnapshot,
        elapsedRealtimeMillis: Long,
    ): SlowModeUiState {
        require(elapsedRealtimeMillis >= 0) { "Monotonic time must not be negative" }
        // A clock reading earlier than the snapshot counts as zero elapsed, so the estimated
        // server time never moves backward.
        val monotonicElapsed = (elapsedRealtimeMillis - snapshot.observedAtElapsedRealtimeMillis)
            .coerceAtLeast(0L)
        val estimatedServerNow = snapshot.serverNowEpochMillis.saturatingAdd(monotonicElapsed)
        val remainingMillis = (snapshot.slowModeUntilEpochMillis - estimatedServerNow)
            .coerceAtLeast(0L)
        // Rounds up: 1 ms left gives 1 second, 1000 ms gives 1, and 1001 ms gives 2.
        val remainingSeconds = if (remainingMillis == 0L) {
            0
        } else {
            (1L + ((remainingMillis - 1L) / MILLIS_PER_SECOND))
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        }
        // Untrusted outranks missing permission, which outranks the countdown.
        val reason = when {
            !snapshot.trusted -> SlowModeBlockReason.UNTRUSTED
            !snapshot.canSend -> SlowModeBlockReason.PERMISSION
            remainingSeconds > 0 -> SlowModeBlockReason.COUNTDOWN
            else -> SlowModeBlockReason.NONE
        }
        return SlowModeUiState(
            remainingSeconds = if (reason == SlowModeBlockReason.COUNTDOWN) remainingSeconds else 0,
            blockReason = reason,
        )
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping.
     */
    private fun Long.saturatingAdd(delta: Long): Long =
        if (Long.MAX_VALUE - this >= delta) this + delta else Long.MAX_VALUE
}
