package tech.pelmevex.matrixxchat.session

import java.util.concurrent.atomic.AtomicReference

import tech.pelmevex.matrixxchat.core.data.AccountOutboxReconciliationResource

/**
 * Reads the shared reference at call time, so the resource can be assigned after this starter is
 * constructed.
 */
internal class OutboxReconciliationStarter(
    private val outboxReconciliationResource: AtomicReference<AccountOutboxReconciliationResource?>,
) : suspend () -> Unit {
    // The resource is assigned by the creator before this runs.
    override suspend fun invoke() {
        // Fails with a NullPointerException if the reference is still empty, so the resource must
        // be set before this closure is invoked.
        outboxReconciliationResource.get()!!.start()
    }
}
