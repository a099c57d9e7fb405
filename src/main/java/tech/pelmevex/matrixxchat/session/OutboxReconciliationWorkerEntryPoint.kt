/*
 * Lets the worker, which has no injected constructor, fetch the singleton account session manager
 * through EntryPointAccessors.
 */
package tech.pelmevex.matrixxchat.session

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface OutboxReconciliationWorkerEntryPoint {
    fun accountSessionManager(): AccountSessionManager<AccountGraph>
}
