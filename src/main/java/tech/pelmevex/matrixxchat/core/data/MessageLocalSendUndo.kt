/*
 * Maps a stored undo action to the two read models used for undo display and for undo feedback,
 * copying the ids and the created and expiry times.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/**
 * 只暴露 undo 展示所需的最小状态。
 */
internal fun MessageUndoActionEntity.asPendingMessageUndo(): PendingMessageUndo {
    return PendingMessageUndo(
        actionId = actionId,
        messageLocalId = messageLocalId,
        chatId = chatId,
        createdAtMillis = createdAt,
        expiresAtMillis = expiresAt,
    )
}

internal fun MessageUndoActionEntity.asUndoFeedback(): MessageUndoFeedback {
    // Throws IllegalArgumentException when the entity has no presentation id.
    return MessageUndoFeedback(
        actionId = actionId,
        presentationId = requireNotNull(presentationId) {
            "Undo feedback is missing its presentation identity"
        },
        messageLocalId = messageLocalId,
        chatId = chatId,
    )
}
