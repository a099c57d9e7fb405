/*
 * Models the three possible outcomes of one message send attempt as a closed set that callers can
 * match exhaustively.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ValidatedMessageReceipt

sealed interface MessageSendAttemptResult {
    data class Delivered(val receipt: ValidatedMessageReceipt) : MessageSendAttemptResult

    data class Rejected(val code: String) : MessageSendAttemptResult

    data class Ambiguous(val code: String) : MessageSendAttemptResult
}
