/*
 * Creates a ConversationSyncRuntimeGate for one AccountId, and each implementation decides how.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.ConversationSyncRuntimeGate
import tech.pelmevex.matrixxchat.core.session.AccountId

interface ConversationSyncRuntimeGateFactory {
    fun create(accountId: AccountId): ConversationSyncRuntimeGate
}
