/*
 * Stores a preparation failure code that must pass isFailureCode. The failure class may only be
 * retryable-not-committed or permanent, and retryable comes from that class.
 */
package tech.pelmevex.matrixxchat.core.model

data class VoiceMediaPreparationFailure(
    val code: String,
    val failureClass: OutboxFailureClass,
) {
    init {
        require(VoiceMediaPreparationContractV1.isFailureCode(code)) {
            "Voice media preparation failure code is invalid"
        }
        require(
            failureClass == OutboxFailureClass.RETRYABLE_NOT_COMMITTED ||
                failureClass == OutboxFailureClass.PERMANENT,
        ) {
            "Voice media preparation failure must be retryable-not-committed or permanent"
        }
    }

    val retryable: Boolean
        get() = failureClass == OutboxFailureClass.RETRYABLE_NOT_COMMITTED
}
