/*
 * Single-method suspending callback that takes an account identifier and can be written as a
 * lambda.
 */
package tech.pelmevex.matrixxchat.core.session

fun interface AccountLocalDataRemover {
    suspend fun remove(accountId: AccountId)
}
