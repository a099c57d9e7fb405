/*
 * Possible outcomes of cancelling a local message send.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface CancelLocalMessageSendResult {
    /**
     * Only this outcome carries the undo action to offer.
     */
    data class Cancelled(val action: PendingMessageUndo) : CancelLocalMessageSendResult
    data object NotCancellable : CancelLocalMessageSendResult
    data object SkippedUnauthenticated : CancelLocalMessageSendResult
    data object PendingActionExists : CancelLocalMessageSendResult
}
