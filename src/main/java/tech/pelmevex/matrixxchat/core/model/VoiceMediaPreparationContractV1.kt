/*
 * Defines the fixed constants for preparing voice media and builds stable ids from a chat id, a
 * thread scope and an encoded payload. The three lines are joined with newlines and hashed with
 * SHA-256. Each id uses its own domain label, so the same input always gives the same three ids,
 * and the three differ from each other.
 */
package tech.pelmevex.matrixxchat.core.model

import java.security.MessageDigest

object VoiceMediaPreparationContractV1 {
    const val CONTRACT_ID = "matrixx-voice-media-preparation/v1"
    const val OPERATION_KIND = "PREPARE_VOICE_MEDIA_V1"
    const val MESSAGE_TYPE = "wire:3"
    const val ROUTE_KIND = "LOCAL_ONLY"
    const val PAYLOAD_VERSION = 1
    const val CONVERSATION_PREVIEW = "Voice message"
    const val UPLOAD_CONTRACT_UNAVAILABLE_CODE = "media_upload_contract_unavailable"
    const val PRODUCER_EXCEPTION_CODE = "media_producer_local_exception"

    private val IDENTITY_COMPONENT_PATTERN = Regex("[A-Za-z0-9:_-]{1,160}")
    private val FAILURE_CODE_PATTERN = Regex("[a-z0-9][a-z0-9_-]{0,127}")

    fun commandIdentity(
        chatId: Long,
        threadScope: String,
        payload: VoiceMediaPayloadV1,
    ): VoiceMediaPreparationIdentity {
        require(chatId > 0L) { "Voice media chat id must be positive" }
        // An empty scope is allowed; otherwise the pattern has no newline, which keeps the
        // newline-joined material unambiguous.
        require(threadScope.isEmpty() || IDENTITY_COMPONENT_PATTERN.matches(threadScope)) {
            "Voice media thread scope is invalid"
        }
        // For chat 42 with an empty scope, the material is the contract id, "42", an empty line,
        // and then the payload JSON.
        val material = listOf(
            CONTRACT_ID,
            chatId.toString(),
            threadScope,
            payload.encode(),
        ).joinToString(separator = "\n")
        // Each id is a prefix plus 64 hex digits, for example 14 + 64 = 78 characters for the
        // operation id, which stays within the 160 characters VoiceMediaPreparationIdentity
        // allows.
        return VoiceMediaPreparationIdentity(
            operationId = "voice-prep-op-${material.domainHash("operation")}",
            cmid = "voice-prep-cmid-${material.domainHash("cmid")}",
            messageLocalId = "voice-prep-message-${material.domainHash("message")}",
        )
    }

    fun isFailureCode(value: String): Boolean = FAILURE_CODE_PATTERN.matches(value)

    fun payloadDigest(payload: VoiceMediaPayloadV1): String =
        payload.encode().sha256Hex()

    /**
     * Putting the domain label and a newline first makes each id's hash different for the same
     * material.
     */
    private fun String.domainHash(domain: String): String =
        "$domain\n$this".sha256Hex()

    private fun String.sha256Hex(): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
        return buildString(bytes.size * 2) {
            // Each of the 32 digest bytes becomes two lowercase hex digits.
            bytes.forEach { append("%02x".format(it)) }
        }
    }
}
