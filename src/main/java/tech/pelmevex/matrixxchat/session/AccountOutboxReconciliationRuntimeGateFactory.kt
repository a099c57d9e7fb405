/*
 * Declares one method that builds an outbox reconciliation runtime gate for a given account id.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationRuntimeGate
import tech.pelmevex.matrixxchat.core.session.AccountId

interface AccountOutboxReconciliationRuntimeGateFactory {
    fun create(accountId: AccountId): OutboxReconciliationRuntimeGate
}
