/*
 * Routes each MessageRepository operation shown to the message repository of whichever account
 * session the AccountSessionManager currently holds. Observers follow
 * sessionManager.activeResource through transformLatest, so a new or missing graph cancels the
 * previous inner flow and restarts against the new one. When no graph is present, observers emit a
 * fixed empty value. Suspend calls read currentResource once and run their work inside that
 * graph's execute. A missing session yields a SkippedUnauthenticated result or false, except
 * sendText, which throws.
 */
package tech.pelmevex.matrixxchat.session

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import tech.pelmevex.matrixxchat.core.data.CancelLocalMessageSendResult
import tech.pelmevex.matrixxchat.core.data.HistoryGapRepairResult
import tech.pelmevex.matrixxchat.core.data.HistoryLoadRequest
import tech.pelmevex.matrixxchat.core.data.HistoryLoadResult
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.MessageRetryResult
import tech.pelmevex.matrixxchat.core.data.MessageTimeline
import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.core.data.UndoLocalMessageSendResult
import tech.pelmevex.matrixxchat.core.data.VoiceMessagePreparationResult
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.Message
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager

/**
 * Keeps no state beyond the session manager, so one shared instance can follow account changes
 * entirely through it.
 */
@Singleton
class SessionMessageRepository @Inject constructor(
    private val sessionManager: AccountSessionManager<AccountGraph>
) : MessageRepository {
    /**
     * A null graph produces a single empty list. The outer flow keeps collecting activeResource,
     * so messages resume once a graph appears, and a later graph switch cancels the old repository
     * flow.
     */
    override fun observeLatest(
        chatId: Long,
        threadScope: String,
        limit: Int
    ): Flow<List<Message>> = sessionManager.activeResource.transformLatest { graph ->
        emitAll(
            graph?.observe { graph.messageRepository.observeLatest(chatId, threadScope, limit) }
                ?: flowOf(emptyList())
        )
    }

    /**
     * Without a session, observers receive a default MessageTimeline rather than an error, and it
     * stays until activeResource emits a non-null graph.
     */
    override fun observeTimeline(
        chatId: Long,
        threadScope: String,
        limit: Int
    ): Flow<MessageTimeline> = sessionManager.activeResource.transformLatest { graph ->
        emitAll(
            graph?.observe { graph.messageRepository.observeTimeline(chatId, threadScope, limit) }
                ?: flowOf(MessageTimeline())
        )
    }

    override suspend fun sendText(
        chatId: Long,
        text: String,
        threadScope: String
    ): Message {
        // The return type Message has no skipped variant, so an absent session can only be
        // reported by throwing NoActiveAccountSessionException.
        val graph = sessionManager.currentResource() ?: throw NoActiveAccountSessionException()
        // The lambda uses the graph captured above instead of asking the manager again, so the
        // send targets the session seen at entry.
        return graph.execute {
            graph.messageRepository.sendText(chatId, text, threadScope)
        }
    }

    override suspend fun prepareVoiceMessage(
        chatId: Long,
        draft: ComposerRecordingDraft,
        threadScope: String
    ): VoiceMessagePreparationResult {
        // Unlike sendText, an absent session is an ordinary result here that callers can branch
        // on.
        val graph = sessionManager.currentResource()
            ?: return VoiceMessagePreparationResult.SkippedUnauthenticated
        return graph.execute {
            graph.messageRepository.prepareVoiceMessage(chatId, draft, threadScope)
        }
    }

    override suspend fun retryFailedMessage(chatId: Long, messageLocalId: String): MessageRetryResult {
        val graph = sessionManager.currentResource() ?: return MessageRetryResult.SkippedUnauthenticated
        return graph.execute {
            graph.messageRepository.retryFailedMessage(chatId, messageLocalId)
        }
    }

    /**
     * Null means both "no session" and "nothing pending", so collectors cannot tell those cases
     * apart from this value.
     */
    override fun observePendingMessageUndo(chatId: Long): Flow<PendingMessageUndo?> = sessionManager.activeResource.transformLatest { graph ->
        emitAll(
            graph?.observe { graph.messageRepository.observePendingMessageUndo(chatId) }
                ?: flowOf(null)
        )
    }

    override fun observeMessageUndoFeedback(chatId: Long): Flow<MessageUndoFeedback?> = sessionManager.activeResource.transformLatest { graph ->
        emitAll(
            graph?.observe { graph.messageRepository.observeMessageUndoFeedback(chatId) }
                ?: flowOf(null)
        )
    }

    override suspend fun cancelLocalMessageSend(chatId: Long, messageLocalId: String): CancelLocalMessageSendResult {
        val graph = sessionManager.currentResource() ?: return CancelLocalMessageSendResult.SkippedUnauthenticated
        return graph.execute {
            graph.messageRepository.cancelLocalMessageSend(chatId, messageLocalId)
        }
    }

    override suspend fun undoLocalMessageSend(actionId: String): UndoLocalMessageSendResult {
        val graph = sessionManager.currentResource() ?: return UndoLocalMessageSendResult.SkippedUnauthenticated
        return graph.execute {
            graph.messageRepository.undoLocalMessageSend(actionId)
        }
    }

    /**
     * Returns false with no session, the same value the session repository's own false result
     * would give.
     */
    override suspend fun expireLocalMessageSend(actionId: String): Boolean {
        val graph = sessionManager.currentResource() ?: return false
        return graph.execute {
            graph.messageRepository.expireLocalMessageSend(actionId)
        }
    }

    override suspend fun acknowledgeMessageUndoFeedback(
        actionId: String,
        presentationId: Long
    ): Boolean {
        // Without a session, the feedback is not acknowledged and false is returned.
        val graph = sessionManager.currentResource() ?: return false
        return graph.execute {
            graph.messageRepository.acknowledgeMessageUndoFeedback(actionId, presentationId)
        }
    }

    override suspend fun load(request: HistoryLoadRequest): HistoryLoadResult {
        // History loading is skipped without a session, so callers should treat
        // SkippedUnauthenticated as nothing loaded.
        val graph = sessionManager.currentResource() ?: return HistoryLoadResult.SkippedUnauthenticated
        return graph.execute {
            graph.messageRepository.load(request)
        }
    }

    override suspend fun repairGaps(
        chatId: Long,
        threadScope: String,
        viewportChatIdx: Long?,
        maximumRepairs: Int
    ): HistoryGapRepairResult {
        val graph = sessionManager.currentResource() ?: return HistoryGapRepairResult.SkippedUnauthenticated
        return graph.execute {
            // viewportChatIdx may be null, and it and maximumRepairs are passed through unchanged,
            // so any limits on them live in the session repository.
            graph.messageRepository.repairGaps(chatId, threadScope, viewportChatIdx, maximumRepairs)
        }
    }
}
