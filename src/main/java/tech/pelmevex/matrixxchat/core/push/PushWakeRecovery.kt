/*
 * Single-method suspending callback that takes an account identifier and can be written as a
 * lambda.
 */
package tech.pelmevex.matrixxchat.core.push

import tech.pelmevex.matrixxchat.core.session.AccountId

fun interface PushWakeRecovery {
    suspend fun recover(accountId: AccountId)
}
