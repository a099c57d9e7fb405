/*
 * Declares one suspend call that sends a mutation status request and returns the reply wrapped in
 * the network envelope type.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusData
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusRequest

/**
 * 消息状态查询所需的 reconciliation 边界。
 */
internal interface MessageMutationStatusEndpoint {
    suspend fun query(
        request: MessageMutationStatusRequest,
    ): ApiEnvelope<MessageMutationStatusData>
}
