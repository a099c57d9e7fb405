/*
 * Implements the message send endpoint by passing each send request to the network client's
 * message mutation API and returning the resulting envelope as is.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.MessageSendEndpoint
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.MessageSendData
import tech.pelmevex.matrixxchat.core.network.MessageSendRequest

internal class ImMessageSendEndpoint(
    private val networkClient: ImNetworkClient,
) : MessageSendEndpoint {
    override suspend fun send(request: MessageSendRequest): ApiEnvelope<MessageSendData> =
        networkClient.messageMutationApi.messageSend(request)
}
