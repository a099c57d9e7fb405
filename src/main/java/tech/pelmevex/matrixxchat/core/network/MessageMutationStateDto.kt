/*
 * Mutation states carry lowercase wire names, and a new value must be handled in both when
 * expressions of MessageMutationContract.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageMutationStateDto {
    @SerialName("committed") COMMITTED,
    @SerialName("pending") PENDING,
    @SerialName("not_committed") NOT_COMMITTED,
    @SerialName("rejected") REJECTED,
}
