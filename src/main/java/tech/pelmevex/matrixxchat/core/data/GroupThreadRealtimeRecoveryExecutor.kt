/*
 * Recovers one group's thread list after a realtime gap by fetching the group's full thread
 * snapshot and merging it into the local store. recover first checks that every target points at
 * the request's chat. It then calls the API and turns transport errors, error codes, missing or
 * invalid data and store failures into CapabilityUnavailable or Retryable results. A validated DTO
 * becomes a snapshot patch stamped with the injected clock. Cancellation is rethrown at both the
 * fetch and the merge, so it is never turned into a result.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadPatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadSnapshotPatch
import tech.pelmevex.matrixxchat.core.network.GroupRecoveryApi
import tech.pelmevex.matrixxchat.core.network.GroupThreadListDto

/**
 * nowMillis is injectable so the patch timestamp can be controlled; by default it reads the system
 * wall clock.
 */
class GroupThreadRealtimeRecoveryExecutor(
    private val api: GroupRecoveryApi,
    private val store: RealtimeGroupRecoveryStore,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : RealtimeRecoveryExecutor {
    override suspend fun recover(
        request: RealtimeRecoveryRequest,
    ): RealtimeRecoveryExecutionResult {
        // Duplicate targets are dropped so each distinct target is validated only once.
        val targets = request.targets.distinct()
        // An empty list, or any single target with a non-positive parent or a negative item scope,
        // rejects the whole request as unavailable rather than retryable.
        if (targets.isEmpty() || targets.any { it.parentScopeId <= 0L || it.itemScopeId < 0L }) {
            return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                "group_thread_exact_target_unavailable",
            )
        }
        val groupIds = targets.map { it.parentScopeId }.distinct()
        // For example, parents [7, 7] collapse to [7] and pass only if request.chatId is 7.
        // Parents [7, 8] are rejected, because one call fetches only one group.
        if (groupIds.size != 1 || groupIds.single() != request.chatId) {
            return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                "group_thread_exact_target_unavailable",
            )
        }
        val groupId = groupIds.single()
        val envelope = try {
            api.groupThreadList(groupId)
        } catch (error: CancellationException) {
            // This is caught before Exception so that coroutine cancellation propagates instead of
            // being reported as a transport failure.
            throw error
        } catch (error: Exception) {
            return error.asTransportResult("group_thread")
        }
        // Code 0 is success here. A nonzero code such as N yields "group_thread_capability_N" if
        // it is listed in CAPABILITY_UNAVAILABLE_CODES, and "group_thread_rejected_N" as a
        // retryable result otherwise.
        if (envelope.code != 0) {
            return if (envelope.code in CAPABILITY_UNAVAILABLE_CODES) {
                RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                    "group_thread_capability_${envelope.code}",
                )
            } else {
                RealtimeRecoveryExecutionResult.Retryable(
                    "group_thread_rejected_${envelope.code}",
                )
            }
        }
        // A success code with null data breaks the response contract and is reported as retryable.
        val snapshot = envelope.data ?: return RealtimeRecoveryExecutionResult.Retryable(
            "group_thread_contract_missing_data",
        )
        // Validation runs against the requested groupId, so a snapshot describing another group is
        // refused even when the call succeeded.
        if (!snapshot.hasValidEnvelope(groupId)) {
            return RealtimeRecoveryExecutionResult.Retryable(
                "group_thread_contract_rejected",
            )
        }
        // The clock check sits outside any try, so an invalid clock value throws out of recover
        // instead of returning a result.
        val patch = snapshot.asPatch(
            sourceEventId = request.throughEventId,
            updatedAtMillis = nowMillis().positive(),
        )
        try {
            // Any non-cancellation failure while merging is retryable; only a completed merge
            // reaches MergedIntoRoom.
            store.mergeThreadSnapshot(patch)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return RealtimeRecoveryExecutionResult.Retryable(
                "group_thread_room_merge_failure",
            )
        }
        return RealtimeRecoveryExecutionResult.MergedIntoRoom
    }

    // Accepts only snapshots of the expected group whose threads stay within the field bounds.
    private fun GroupThreadListDto.hasValidEnvelope(expectedGroupId: Long): Boolean =
        groupId == expectedGroupId &&
            chatId > 0L &&
            maxThreadCount > 0 &&
            threadVersion >= 0L &&
            threads.size <= 1001 &&
            threads.size.toLong() <= maxThreadCount + 1L &&
            threads.map { it.threadId }.distinct().size == threads.size &&
            (threadEnabled || threads.isEmpty()) &&
            (!threadEnabled || threads.count { it.threadId == 0L && it.isDefault } == 1) &&
            threads.all { thread ->
                thread.groupId == groupId &&
                    thread.threadId >= 0L &&
                    thread.status in 1..2 &&
                    thread.sortOrder >= 0L &&
                    thread.creatorId >= 0L &&
                    thread.messageCount >= 0 &&
                    thread.lastMessageTime >= 0L &&
                    thread.latestChatIdx >= 0L &&
                    thread.unreadCount >= 0 &&
                    thread.mentionedCount >= 0 &&
                    thread.muteUntil >= 0L &&
                    thread.readChatIdx >= 0L &&
                    thread.createTime >= 0L &&
                    thread.updateTime >= 0L &&
                    thread.threadVersion >= 0L &&
                    thread.threadVersion <= threadVersion &&
                    thread.unreadCount <= thread.messageCount &&
                    thread.mentionedCount <= thread.unreadCount &&
                    thread.name.length <= 256 &&
                    thread.icon.length <= 64 &&
                    thread.iconColor.length <= 32 &&
                    thread.lastMessagePreview.length <= 4096 &&
                    (!thread.isDefault || thread.threadId == 0L)
            }

    /**
     * The patch's updatedAt is the local clock, while each thread keeps its own server
     * updateTime.
     */
    private fun GroupThreadListDto.asPatch(
        sourceEventId: Long,
        updatedAtMillis: Long,
    ): GroupThreadSnapshotPatch =
        GroupThreadSnapshotPatch(
            groupId = groupId,
            chatId = chatId,
            enabled = threadEnabled,
            maxThreadCount = maxThreadCount,
            threadVersion = threadVersion,
            canManageThreads = canManageThreads,
            sourceEventId = sourceEventId,
            updatedAt = updatedAtMillis,
            threads = threads.map { thread ->
                GroupThreadPatch(
                    threadId = thread.threadId,
                    name = thread.name,
                    icon = thread.icon,
                    iconColor = thread.iconColor,
                    isDefault = thread.isDefault,
                    status = thread.status,
                    sortOrder = thread.sortOrder,
                    creatorId = thread.creatorId,
                    messageCount = thread.messageCount,
                    lastMessagePreview = thread.lastMessagePreview,
                    lastMessageTime = thread.lastMessageTime,
                    latestChatIdx = thread.latestChatIdx,
                    unreadCount = thread.unreadCount,
                    mentionedCount = thread.mentionedCount,
                    muted = thread.muted,
                    muteUntil = thread.muteUntil,
                    pinned = thread.pinned,
                    readChatIdx = thread.readChatIdx,
                    markedUnread = thread.markedUnread,
                    createTime = thread.createTime,
                    updateTime = thread.updateTime,
                    threadVersion = thread.threadVersion,
                )
            },
        )

    /**
     * Returns the receiver unchanged when it lies from 1 up to Long.MAX_VALUE - 1. Zero, negative
     * values and Long.MAX_VALUE throw IllegalStateException.
     */
    private fun Long.positive(): Long = also { check(it in 1 until Long.MAX_VALUE) { "Group-thread recovery clock is invalid" } }
}
