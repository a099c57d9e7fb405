/*
 * Carries a mutation state, its request id, and a nullable receipt and rejection code.
 */
package tech.pelmevex.matrixxchat.core.network

data class ValidatedMessageMutationStatus(
    val state: MessageMutationStateDto,
    val receipt: ValidatedMessageReceipt?,
    val requestId: String,
    val rejectionCode: String?,
)
