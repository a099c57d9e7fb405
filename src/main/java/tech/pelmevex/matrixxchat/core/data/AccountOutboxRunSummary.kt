/*
 * Pairs send and reconciliation results; a worker retry is recommended when either part recommends
 * one.
 */
package tech.pelmevex.matrixxchat.core.data

data class AccountOutboxRunSummary(
    val send: OutboxSendSummary,
    val reconciliation: OutboxReconciliationSummary,
) {
    val workerRetryRecommended: Boolean
        get() = send.workerRetryRecommended || reconciliation.workerRetryRecommended
}
