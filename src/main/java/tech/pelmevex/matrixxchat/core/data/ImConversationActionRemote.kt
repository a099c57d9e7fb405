/*
 * Sends one pending conversation action to the server and reduces the reply to accepted or
 * rejected. The action kind picks the pin, mute or delete call, each tagged with the action's
 * operationId.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ConversationListMutationApi
import tech.pelmevex.matrixxchat.core.network.DeleteConversationRequest
import tech.pelmevex.matrixxchat.core.network.SetConversationMuteRequest
import tech.pelmevex.matrixxchat.core.network.SetConversationSortRequest

class ImConversationActionRemote(
    private val api: ConversationListMutationApi
) : ConversationActionRemote {
    override suspend fun execute(action: PendingConversationAction): ConversationActionRemoteResult {
        // As a value, this when must cover every action kind, so a new kind needs a branch to
        // compile.
        val response = when (action.kind) {
            ConversationActionKind.SET_PINNED -> api.setSort(
                operationId = action.operationId,
                request = SetConversationSortRequest(action.chatId, action.desiredValue)
            )
            ConversationActionKind.SET_MUTED -> api.setMute(
                operationId = action.operationId,
                request = SetConversationMuteRequest(
                    chatId = action.chatId,
                    expiry = if (action.desiredValue == 1L) -1 else 0
                )
            )
            ConversationActionKind.DELETE -> api.delete(
                operationId = action.operationId,
                request = DeleteConversationRequest(action.chatId, action.desiredValue)
            )
        }
        if (response.code != 0) return ConversationActionRemoteResult.Rejected(response.code, response.msg)
        val ack = response.data
        // A zero code still fails if the ack lists this chat; a null ack or list counts as
        // accepted.
        if (ack?.failedChatIds?.contains(action.chatId) == true) {
            return ConversationActionRemoteResult.Rejected(-1, "conversation_action_rejected")
        }
        return ConversationActionRemoteResult.Accepted
    }
}
