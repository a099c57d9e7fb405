/*
 * Outcomes of undoing a locally sent message; only Undone carries feedback for the caller.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface UndoLocalMessageSendResult {
    data object SkippedUnauthenticated : UndoLocalMessageSendResult

    data object ExpiredOrMissing : UndoLocalMessageSendResult

    data class Undone(val feedback: MessageUndoFeedback) : UndoLocalMessageSendResult
}
