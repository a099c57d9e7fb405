/*
 * Captures server time, a slow-mode deadline and the monotonic clock reading at observation, so
 * SlowModePolicy can project server time forward.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal data class SlowModeCapabilitySnapshot(
    val chatId: Long,
    val serverNowEpochMillis: Long,
    val slowModeUntilEpochMillis: Long,
    val observedAtElapsedRealtimeMillis: Long,
    val canSend: Boolean = true,
    val trusted: Boolean = true,
) {
    /**
     * Construction throws IllegalArgumentException for a non-positive chat id or any negative
     * time.
     */
    init {
        require(chatId > 0) { "Slow-mode chat id must be positive" }
        require(serverNowEpochMillis >= 0) { "Server time must not be negative" }
        require(slowModeUntilEpochMillis >= 0) { "Slow-mode deadline must not be negative" }
        require(observedAtElapsedRealtimeMillis >= 0) { "Monotonic observation time must not be negative" }
    }
}
