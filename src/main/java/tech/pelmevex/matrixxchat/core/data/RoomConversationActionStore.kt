/*
 * Adapts ConversationListDao to ConversationActionStore and turns its action rows into
 * PendingConversationAction values. An action is staged for one chat, read back as pending, marked
 * sending, then completed or rolled back. Each step after staging passes both actionKey and
 * operationId to the DAO.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao
import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

internal class RoomConversationActionStore(
    private val dao: ConversationListDao
) : ConversationActionStore {
    /**
     * The pinned flag is stored as 1L or 0L, while stageMute hands its Boolean to the DAO as is. A
     * null row from the DAO gives a null result.
     */
    override suspend fun stagePinned(
        chatId: Long,
        pinned: Boolean,
        operationId: String,
        now: Long
    ): PendingConversationAction? =
        dao.stagePin(chatId, if (pinned) 1L else 0L, operationId, now)?.asPendingAction()

    override suspend fun stageMuted(
        chatId: Long,
        muted: Boolean,
        operationId: String,
        now: Long
    ): PendingConversationAction? =
        dao.stageMute(chatId, muted, operationId, now)?.asPendingAction()

    override suspend fun stageDelete(
        chatId: Long,
        operationId: String,
        now: Long
    ): PendingConversationAction? =
        dao.stageDelete(chatId, operationId, now)?.asPendingAction()

    override suspend fun pendingActions(): List<PendingConversationAction> =
        dao.pendingActions().map { it.asPendingAction() }

    /**
     * Returns true only when the DAO reports exactly one row changed. Zero rows, or more than one,
     * give false.
     */
    override suspend fun markSending(
        action: PendingConversationAction,
        now: Long
    ): Boolean = dao.markActionSending(action.actionKey, action.operationId, now) == 1

    override suspend fun complete(action: PendingConversationAction): Boolean =
        dao.completeAction(action.actionKey, action.operationId)

    override suspend fun rollback(action: PendingConversationAction): Boolean =
        dao.rollbackAction(action.actionKey, action.operationId)

    /**
     * valueOf throws IllegalArgumentException when the stored kind names no ConversationActionKind
     * constant. This makes the whole pendingActions mapping fail.
     */
    private fun ConversationListActionEntity.asPendingAction(): PendingConversationAction =
        PendingConversationAction(
            actionKey = actionKey,
            operationId = operationId,
            chatId = chatId,
            kind = ConversationActionKind.valueOf(kind),
            desiredValue = desiredValue
        )
}
