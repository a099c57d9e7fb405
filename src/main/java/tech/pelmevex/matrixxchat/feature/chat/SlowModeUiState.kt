/*
 * Holds the slow-mode result for the UI; sending is blocked for any reason except NONE.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal data class SlowModeUiState(
    val remainingSeconds: Int,
    val blockReason: SlowModeBlockReason,
) {
    /**
     * Throws if seconds are negative, or nonzero outside COUNTDOWN, such as PERMISSION with 5
     * seconds.
     */
    init {
        require(remainingSeconds >= 0) { "Slow-mode countdown must not be negative" }
        require(blockReason == SlowModeBlockReason.COUNTDOWN || remainingSeconds == 0) {
            "Only a countdown block can expose remaining seconds"
        }
    }

    val blocksSend: Boolean get() = blockReason != SlowModeBlockReason.NONE
}
