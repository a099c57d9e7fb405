/*
 * Pairs a message send request with a digest string of its payload.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.MessageSendRequest

internal data class PreparedMessageSend(
    val request: MessageSendRequest,
    val payloadDigest: String,
)
