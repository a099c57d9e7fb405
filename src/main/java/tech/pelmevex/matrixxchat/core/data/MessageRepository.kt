/*
 * Defines the message data contract: timeline and latest-message streams, text sending, history
 * loading and gap repair, plus optional retry, undo and cancel operations. An implementation must
 * provide only the flows, sendText, the request-based load and repairGaps. Every other member has
 * a default that reports the feature as unavailable or returns false or null. This lets an
 * implementation add one operation at a time. The intent-based load overload wraps its arguments
 * in a HistoryLoadRequest and passes them to the request-based load.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.Message

interface MessageRepository {
    fun observeTimeline(
        chatId: Long,
        threadScope: String = "",
        limit: Int = 50,
    ): Flow<MessageTimeline>

    fun observeLatest(
        chatId: Long,
        threadScope: String = "",
        limit: Int = 50,
    ): Flow<List<Message>>

    /**
     * Unlike the voice path, text sending has no default, and it returns the resulting Message
     * directly instead of a result type.
     */
    suspend fun sendText(
        chatId: Long,
        text: String,
        threadScope: String = "",
    ): Message

    /**
     * 为已完成录制的语音草稿准备发送；默认实现不可用。
     */
    suspend fun prepareVoiceMessage(
        chatId: Long,
        draft: ComposerRecordingDraft,
        threadScope: String = "",
    ): VoiceMessagePreparationResult = VoiceMessagePreparationResult.NotAvailable

    /**
     * 按结构化请求装载历史。
     */
    suspend fun load(request: HistoryLoadRequest): HistoryLoadResult

    /**
     * Overriding only the request-based load is enough, because this overload builds the request.
     * For example, load(Latest(chatId), 20) reaches load(request) with a limit of 20.
     */
    suspend fun load(
        intent: HistoryLoadIntent,
        limit: Int = 50,
    ): HistoryLoadResult = load(
        request = HistoryLoadRequest(
            intent = intent,
            limit = limit,
        ),
    )

    /**
     * 修复历史缺口，最多执行 [maximumRepairs] 次；[viewportChatIdx] 可选指定当前视口位置。
     */
    suspend fun repairGaps(
        chatId: Long,
        threadScope: String = "",
        viewportChatIdx: Long? = null,
        maximumRepairs: Int = 1,
    ): HistoryGapRepairResult

    /**
     * 重新排队失败消息；默认不可重试。
     */
    suspend fun retryFailedMessage(
        chatId: Long,
        messageLocalId: String,
    ): MessageRetryResult = MessageRetryResult.NotRetryable

    /**
     * 撤销本地发送；默认视为已过期或不存在。
     */
    suspend fun undoLocalMessageSend(
        actionId: String,
    ): UndoLocalMessageSendResult = UndoLocalMessageSendResult.ExpiredOrMissing

    /**
     * 取消本地消息发送；默认不可取消。
     */
    suspend fun cancelLocalMessageSend(
        chatId: Long,
        messageLocalId: String,
    ): CancelLocalMessageSendResult = CancelLocalMessageSendResult.NotCancellable

    /**
     * 使撤销动作过期；默认返回 false。
     */
    suspend fun expireLocalMessageSend(
        actionId: String,
    ): Boolean = false

    /**
     * 订阅当前聊天的待撤销动作；默认没有。
     */
    fun observePendingMessageUndo(
        chatId: Long,
    ): Flow<PendingMessageUndo?> = flowOf(null)

    /**
     * 订阅撤销成功后的反馈；默认没有。
     */
    fun observeMessageUndoFeedback(
        chatId: Long,
    ): Flow<MessageUndoFeedback?> = flowOf(null)

    /**
     * 按呈现 id 确认撤销反馈；默认返回 false。
     */
    suspend fun acknowledgeMessageUndoFeedback(
        actionId: String,
        presentationId: Long,
    ): Boolean = false
}
