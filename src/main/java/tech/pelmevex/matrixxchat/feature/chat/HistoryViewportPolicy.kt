/*
 * Turns the outcome of a history load into a scroll command for the chat list. listIndex maps a
 * message position to a row in the list and allows for the load-older row at the top. commandFor
 * drops results from a stale generation and otherwise chooses between restoring an anchor,
 * focusing a message and jumping to the bottom.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.HistoryLoadResult
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.Message

internal object HistoryViewportPolicy {
    // Shifts by one when the list starts with the load-older control row.
    fun listIndex(
        messageIndex: Int,
        hasOlderControl: Boolean,
    ): Int = if (hasOlderControl) messageIndex + 1 else messageIndex

    /**
     * Returns null when no message has this localId; with the older control shown, a match at
     * index 2 gives row 3.
     */
    fun listIndex(
        messages: List<Message>,
        localId: String,
        hasOlderControl: Boolean,
    ): Int? = messages
        .indexOfFirst { message -> message.localId == localId }
        .takeIf { it >= 0 }
        ?.let { messageIndex -> listIndex(messageIndex, hasOlderControl) }

    fun commandFor(
        result: HistoryLoadResult,
        intent: HistoryLoadIntent,
        requestGeneration: Long,
        currentGeneration: Long,
        anchor: MessageViewportAnchor?,
    ): ChatViewportCommand? {
        // A request issued under an older generation gets no command, even when it succeeded.
        if (requestGeneration != currentGeneration) return null
        return when (result) {
            is HistoryLoadResult.Stored -> {
                if (result.targetGeneration != currentGeneration) {
                    null
                } else {
                    // Priority order: a saved anchor wins over the focus target, and the focus
                    // target wins over jumping to the bottom for a Latest load; anything else gets
                    // no command.
                    when {
                        anchor != null -> ChatViewportCommand.Restore(currentGeneration, anchor)
                        result.focusLocalId != null -> ChatViewportCommand.Focus(
                            generation = currentGeneration,
                            localId = requireNotNull(result.focusLocalId),
                        )
                        intent is HistoryLoadIntent.Latest -> ChatViewportCommand.Bottom(currentGeneration)
                        else -> null
                    }
                }
            }

            is HistoryLoadResult.MissingTarget ->
                if (result.targetGeneration != currentGeneration) {
                    null
                } else {
                    // When the target is missing, the list focuses the nearest message that is
                    // known, or gets no command if there is none.
                    result.target.nearestLocalId?.let { nearestLocalId ->
                        ChatViewportCommand.Focus(currentGeneration, nearestLocalId)
                    }
                }

            is HistoryLoadResult.ContractRejected,
            is HistoryLoadResult.ContractUpgradeRequired,
            HistoryLoadResult.SkippedUnauthenticated,
            is HistoryLoadResult.Rejected,
            is HistoryLoadResult.SnapshotRestartRequired,
            -> null
        }
    }
}
