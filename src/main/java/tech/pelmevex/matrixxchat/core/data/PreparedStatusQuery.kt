/*
 * Pairs a message mutation status request with its thread id.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusRequest

internal data class PreparedStatusQuery(val request: MessageMutationStatusRequest, val threadId: Long)
