/*
 * Suspending lookup from a push account route to an AccountId, or null.
 */
package tech.pelmevex.matrixxchat.core.push

import tech.pelmevex.matrixxchat.core.session.AccountId

interface PushWakeAccountResolver {
    suspend fun resolve(accountRoute: PushAccountRouteRef): AccountId?
}
