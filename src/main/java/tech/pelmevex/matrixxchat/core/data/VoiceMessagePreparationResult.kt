/*
 * Outcomes of preparing a voice message. PersistedFailure holds the stored message, its operation
 * id and cmid, and whether a retry is offered.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.Message

sealed interface VoiceMessagePreparationResult {
    data object SkippedUnauthenticated : VoiceMessagePreparationResult

    data object NotAvailable : VoiceMessagePreparationResult

    data class PersistedFailure(
        val message: Message,
        val operationId: String,
        val cmid: String,
        val retryAvailable: Boolean,
    ) : VoiceMessagePreparationResult
}
