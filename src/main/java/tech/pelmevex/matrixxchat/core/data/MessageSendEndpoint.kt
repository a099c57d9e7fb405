/*
 * Declares one suspending call mapping a send request to an enveloped response, visible only
 * within this module.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.MessageSendData
import tech.pelmevex.matrixxchat.core.network.MessageSendRequest

internal fun interface MessageSendEndpoint {
    suspend fun send(request: MessageSendRequest): ApiEnvelope<MessageSendData>
}
