/*
 * Always yields a voice media preparation failure. A Failed result from the producer passes
 * through, a Prepared result becomes a permanent upload-contract failure, and any other exception
 * becomes a retryable not-committed failure.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.model.OutboxFailureClass
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationFailure

suspend fun LocalVoiceMediaProducer.prepareFailClosed(
    request: LocalVoiceMediaProducerRequest,
): VoiceMediaPreparationFailure = try {
    when (val result = prepare(request)) {
        is LocalVoiceMediaProducerResult.Failed -> result.failure
        is LocalVoiceMediaProducerResult.Prepared -> VoiceMediaPreparationFailure(
            "media_upload_contract_unavailable",
            OutboxFailureClass.PERMANENT,
        )
    }
} catch (exception: CancellationException) {
    // Rethrown so coroutine cancellation is not caught by the generic Exception branch.
    throw exception
} catch (exception: Exception) {
    VoiceMediaPreparationFailure(
        "media_producer_local_exception",
        OutboxFailureClass.RETRYABLE_NOT_COMMITTED,
    )
}
