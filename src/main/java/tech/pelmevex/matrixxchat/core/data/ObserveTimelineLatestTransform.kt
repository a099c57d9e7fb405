/*
 * Builds the message timeline for one chat thread from several database flows: confirmed messages,
 * confirmed outgoing messages past the window, pending messages, sync gaps and outbox operations.
 * observeTimelineWindow wraps the invoke extension in a cold flow, and invoke picks its sources
 * from the given history window. It then forwards every combined result to the collector. Each
 * result attaches retry and cancellation state to the messages, drops hidden ones and sorts them
 * with MessageOrdering.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.model.MessageOrdering

/**
 * The timeline of one history window, as OfflineFirstMessageRepository.observeTimeline switches to
 * it whenever the window changes.
 */
internal fun observeTimelineWindow(
    window: HistoryWindowEntity?,
    messageRepository: OfflineFirstMessageRepository,
    chatId: Long,
    threadScope: String,
    limit: Int,
): Flow<MessageTimeline> = flow {
    messageRepository(this, window, chatId, threadScope, limit)
}

internal suspend operator fun OfflineFirstMessageRepository.invoke(
    collector: FlowCollector<MessageTimeline>,
    window: HistoryWindowEntity?,
    chatId: Long,
    threadScope: String,
    limit: Int,
) {
            // A window with a recorded success bounds the confirmed query by its index range;
            // without one, the latest `limit` messages are read and reversed, since the combine
            // below treats this list as ascending.
            val confirmed = if (window?.lastSuccessAt != null) {
                // A successful window that lacks either bound gives an empty confirmed list
                // instead of a query.
                if (window.oldestChatIdx == null || window.newestChatIdx == null) flowOf(emptyList())
                else messageDao.observeConfirmedWindow(chatId, threadScope, window.oldestChatIdx, window.newestChatIdx)
            } else {
                messageDao.observeLatestConfirmed(chatId, threadScope, limit)
                    .map { it.reversed() }
            }
            // Confirmed outgoing messages newer than the window's newest index.
            val confirmedOutgoingOverlay = if (window?.lastSuccessAt != null) {
                messageDao.observeConfirmedOutgoingAfter(chatId, window.newestChatIdx, threadScope, limit)
            } else {
                // flowOf(emptyList()) emits once, which lets combine produce results even when no
                // overlay source exists.
                flowOf(emptyList())
            }
            val failedSends = messageWriteDao.observeFailedMessageSends(chatId, threadScope)
            val failedVoicePreparations = messageWriteDao.observeFailedVoiceMediaPreparations(chatId, threadScope)
            // Without an undo DAO, no message is offered local send cancellation.
            val cancellableSends = messageUndoDao?.observeCancellableMessageSends(chatId, threadScope) ?: flowOf(emptyList())
            // Failed sends and failed voice preparations share one list per message local id, so a
            // message with one of each gets both entries.
            val actionCandidates = combine(failedSends, failedVoicePreparations, cancellableSends) { sends, voices, cancellable ->
                MessageActionCandidates(
                    failedByMessage = (sends + voices).groupBy(OutboxOperationEntity::messageLocalId),
                    cancellableByMessage = cancellable.groupBy(OutboxOperationEntity::messageLocalId),
                )
            }

            // combine waits until all five flows have emitted once, then recomputes on any change.
            // distinctBy keeps the first copy of a local id, so confirmed rows win over the
            // outgoing overlay, which wins over pending rows.
            collector.emitAll(
                combine(confirmed, confirmedOutgoingOverlay, messageDao.observePending(chatId, threadScope), historyDao.observeGaps(chatId, threadScope), actionCandidates) { confirmedAscending, confirmedOutgoing, pending, gaps, candidates ->
                    MessageTimeline(
                        messages = (confirmedAscending + confirmedOutgoing + pending)
                            .distinctBy { it.localId }
                            .map { message ->
                            val failed = candidates.failedByMessage[message.localId].orEmpty()
                            // Messages with no outbox operations get empty lists for both retry
                            // and cancellation state.
                            message.asExternalModel(
                                message.retryDisposition(failed),
                                message.localSendCancellationAvailable(
                                    candidates.cancellableByMessage[message.localId].orEmpty(),
                                ),
                            )
                        }
                            .filterNot { it.compatibility.visibility == tech.pelmevex.matrixxchat.core.model.MessageVisibility.HIDDEN }
                            .sortedWith(MessageOrdering),
                        window = window?.asExternalModel(),
                        gaps = gaps.map(SyncGapEntity::asExternalModel),
                    )
                },
            )
        }
