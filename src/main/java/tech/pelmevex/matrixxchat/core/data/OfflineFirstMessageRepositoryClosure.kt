package tech.pelmevex.matrixxchat.core.data

/** Suspending action that does nothing. */
internal class OfflineFirstMessageRepositoryClosure : suspend () -> Unit {
    /**
     * Completes immediately and never suspends, so awaiting it only returns Unit.
     */
    override suspend fun invoke() = Unit
}
