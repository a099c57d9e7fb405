/*
 * Holds outbox operations grouped under string message keys, split into failed and cancellable
 * maps.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

internal data class MessageActionCandidates(
    val failedByMessage: Map<String, List<OutboxOperationEntity>>,
    val cancellableByMessage: Map<String, List<OutboxOperationEntity>>,
)
