/*
 * Implements the message mutation status endpoint by forwarding each status query to the network
 * client's messageStatusV1 call and returning its envelope unchanged.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.MessageMutationStatusEndpoint
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusData
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusRequest

internal class ImMessageMutationStatusEndpoint(
    private val networkClient: ImNetworkClient,
) : MessageMutationStatusEndpoint {
    override suspend fun query(request: MessageMutationStatusRequest): ApiEnvelope<MessageMutationStatusData> =
        networkClient.messageMutationApi.messageStatusV1(request)
}
