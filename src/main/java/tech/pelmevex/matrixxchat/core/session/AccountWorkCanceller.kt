package tech.pelmevex.matrixxchat.core.session

/**
 * Cancels all background work of one account and waits until the cancellation is recorded.
 */
interface AccountWorkCanceller {
    /**
     * Callers may rely on the cancellation being recorded once this returns.
     */
    suspend fun cancelAndAwait(accountId: AccountId)
}
