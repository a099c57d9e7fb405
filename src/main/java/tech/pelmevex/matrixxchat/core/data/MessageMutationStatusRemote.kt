/*
 * Declares one suspend query that turns an outbox reconciliation candidate into a status result.
 */
package tech.pelmevex.matrixxchat.core.data

/**
 * 按 outbox 候选查询消息变更状态。
 */
internal interface MessageMutationStatusRemote {
    suspend fun query(
        candidate: OutboxReconciliationCandidate,
    ): MessageMutationStatusQueryResult
}
