package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.network.InvalidStoredDeviceSignatureException
import tech.pelmevex.matrixxchat.core.network.MessageMutationContract
import tech.pelmevex.matrixxchat.core.network.MessageMutationContractViolationException
import tech.pelmevex.matrixxchat.core.network.MissingImAccessTokenException
import tech.pelmevex.matrixxchat.core.network.MissingStoredDeviceSignerException
import tech.pelmevex.matrixxchat.core.network.SignedRequestBodyTooLargeException

/**
 * Sends one outbox message and classifies the result as Delivered, Rejected or Ambiguous.
 */
internal class ImMessageSendRemote(
    private val endpoint: MessageSendEndpoint,
    private val expectedSenderId: Long,
) : MessageSendRemote {
    init {
        // A non-positive sender id is rejected at construction so every send checks against a real
        // identity.
        require(expectedSenderId > 0L) { "Expected message sender identity must be positive" }
    }

    override suspend fun send(candidate: OutboxSendCandidate): MessageSendAttemptResult {
        // Local preparation failures are Rejected, since the request never left the device.
        val prepared = try {
            prepareRequest(candidate = candidate, expectedSenderId = expectedSenderId)
        } catch (error: MessageMutationContractViolationException) {
            return MessageSendAttemptResult.Rejected("send_local_contract_invalid")
        } catch (error: IllegalArgumentException) {
            return MessageSendAttemptResult.Rejected("send_local_binding_invalid")
        }

        val envelope = try {
            endpoint.send(prepared.request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: MissingImAccessTokenException) {
            return MessageSendAttemptResult.Ambiguous("send_local_token_unavailable_result_unknown")
        } catch (error: MissingStoredDeviceSignerException) {
            return MessageSendAttemptResult.Ambiguous("send_local_signer_unavailable_result_unknown")
        } catch (error: InvalidStoredDeviceSignatureException) {
            return MessageSendAttemptResult.Rejected("send_local_signature_invalid")
        } catch (error: SignedRequestBodyTooLargeException) {
            return MessageSendAttemptResult.Rejected("send_local_body_too_large")
        } catch (error: Exception) {
            return classifyTransportFailure(error)
        }

        if (envelope.code != 0) return classifyEnvelopeCode(envelope.code)
        // Success without a receipt is Ambiguous because the server may have stored the message.
        val response = envelope.data ?: return MessageSendAttemptResult.Ambiguous(
            "send_success_missing_receipt",
        )
        return try {
            MessageSendAttemptResult.Delivered(
                MessageMutationContract.validateSendReceipt(
                    request = prepared.request,
                    response = response,
                    expectedContentMd5 = prepared.payloadDigest,
                ),
            )
        } catch (error: MessageMutationContractViolationException) {
            // A receipt that fails validation after a success code is Ambiguous, not Rejected,
            // since delivery may still have happened.
            MessageSendAttemptResult.Ambiguous("send_receipt_contract_invalid")
        }
    }
}
