/*
 * Declares one method that builds a realtime runtime gate for a given account id.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.RealtimeRuntimeGate
import tech.pelmevex.matrixxchat.core.session.AccountId

interface AccountRealtimeRuntimeGateFactory {
    fun create(accountId: AccountId): RealtimeRuntimeGate
}
