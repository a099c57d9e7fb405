/*
 * A no-op outbox reconciliation resource: start, stop and close do nothing. Each run returns a
 * disabled send summary and a reconciliation summary with DISABLED capability, every numeric field
 * zero and both boolean fields false.
 */
package tech.pelmevex.matrixxchat.core.data

object DisabledAccountOutboxReconciliationResource : AccountOutboxReconciliationResource {
    override suspend fun start() = Unit

    override suspend fun stop() = Unit

    override suspend fun runOnce(): AccountOutboxRunSummary = AccountOutboxRunSummary(
        send = OutboxSendSummary.disabled(),
        reconciliation = OutboxReconciliationSummary(
            0,
            OutboxStatusCapabilityState.DISABLED,
            0,
            0,
            0,
            0,
            0,
            0,
            false,
            false,
        ),
    )

    override suspend fun close() = Unit
}
