package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.ConversationSyncRuntimeGate

internal interface ConversationSyncRuntimeGateFactory {
    /**
     * Builds a gate scoped to one account id; callers get one gate per account.
     */
    fun create(accountId: String): ConversationSyncRuntimeGate
}
