/*
 * Persists locally staged conversation actions and tracks each one through sending to completion
 * or rollback. Each stage method takes a chat id, an operation id and a timestamp, and may return
 * null instead of an action. The mark, complete and rollback methods report their outcome as a
 * Boolean.
 */
package tech.pelmevex.matrixxchat.core.data

/** Local store for staged conversation actions. */
interface ConversationActionStore {
    suspend fun pendingActions(): List<PendingConversationAction>
    suspend fun markSending(action: PendingConversationAction, now: Long): Boolean
    suspend fun complete(action: PendingConversationAction): Boolean
    suspend fun rollback(action: PendingConversationAction): Boolean

    suspend fun stagePinned(
        chatId: Long,
        pinned: Boolean,
        operationId: String,
        now: Long,
    ): PendingConversationAction?

    suspend fun stageMuted(
        chatId: Long,
        muted: Boolean,
        operationId: String,
        now: Long,
    ): PendingConversationAction?

    suspend fun stageDelete(
        chatId: Long,
        operationId: String,
        now: Long,
    ): PendingConversationAction?
}
