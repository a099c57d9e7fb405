/*
 * Declares one method that builds an outbox reconciliation work scheduler for a given account id.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationWorkScheduler
import tech.pelmevex.matrixxchat.core.session.AccountId

interface AccountOutboxReconciliationWorkSchedulerFactory {
    fun create(accountId: AccountId): OutboxReconciliationWorkScheduler
}
