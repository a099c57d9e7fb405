package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadMemberPatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeRecoveryTarget
import tech.pelmevex.matrixxchat.core.network.GroupMessageReadStateDto
import tech.pelmevex.matrixxchat.core.network.GroupReadMemberDto
import tech.pelmevex.matrixxchat.core.network.GroupRecoveryApi

class GroupReadRealtimeRecoveryExecutor(
    private val api: GroupRecoveryApi,
    private val store: RealtimeGroupRecoveryStore,
    private val nowMillis: () -> Long = System::currentTimeMillis
) : RealtimeRecoveryExecutor {
    /**
     * Any transport, contract or count failure returns before patches are built, so nothing is
     * written unless every target succeeds.
     */
    override suspend fun recover(request: RealtimeRecoveryRequest): RealtimeRecoveryExecutionResult {
        // Duplicate targets are dropped first so the size limit and the per-target requests count
        // each message once.
        val targets = request.targets.distinct()
        if (
            targets.isEmpty() ||
            targets.size > MAX_GROUP_MESSAGES ||
            targets.any { it.parentScopeId <= 0L || it.itemScopeId <= 0L }
        ) return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
            CAPABILITY_UNAVAILABLE
        )
        // All targets must share one group; for example targets in groups 7 and 9 give two ids and
        // are rejected.
        val groupId = targets.map(RealtimeRecoveryTarget::parentScopeId).distinct()
        if (groupId.size != 1) return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
            PARENT_SCOPE_REJECTED
        )

        val recovered = mutableListOf<GroupMessageReadStateDto>()
        for (target in targets) {
            // CancellationException is rethrown before the general catch so coroutine cancellation
            // is not reported as a transport failure.
            val envelope = try {
                api.groupMessageReadState(target.parentScopeId, target.itemScopeId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return error.asTransportResult("group_read")
            }
            if (envelope.code != 0) {
                // Codes in CAPABILITY_UNAVAILABLE_CODES mean the server cannot answer; any other
                // nonzero code is treated as retryable.
                return if (envelope.code in CAPABILITY_UNAVAILABLE_CODES) {
                    RealtimeRecoveryExecutionResult.CapabilityUnavailable(capabilityCode(envelope.code))
                } else {
                    RealtimeRecoveryExecutionResult.Retryable(rejectedCode(envelope.code))
                }
            }
            val state = envelope.data ?: return RealtimeRecoveryExecutionResult.Retryable(
                INVALID_RESPONSE
            )
            if (!state.matches(target.parentScopeId, target.itemScopeId)) return RealtimeRecoveryExecutionResult.Retryable(
                CONTRADICTORY_RESPONSE
            )
            recovered += state
        }

        // One timestamp is shared by every patch in the batch; 0 and Long.MAX_VALUE are rejected
        // by the check.
        val observedAt = nowMillis().also {
            check(it in 1L..<Long.MAX_VALUE) { "Group-read recovery clock is invalid" }
        }
        // The zip pairs each target with its state by position; recovered is filled in target
        // order and the loop stops early on any failure, so both lists have the same length.
        val patches = targets.zip(recovered).map { (target, state) ->
            GroupMessageReadStatePatch(
                chatId = request.chatId,
                groupId = target.parentScopeId,
                messageId = target.itemScopeId,
                readCount = state.readCount,
                unreadCount = state.unreadCount,
                totalCount = state.totalCount,
                sourceEventId = request.throughEventId,
                updatedAt = observedAt,
                members = state.read.map { it.toPatch(read = true) } +
                    state.unread.map { it.toPatch(read = false) }
            )
        }
        // A failed merge is reported as retryable.
        return try {
            store.mergeMessageReadStates(patches)
            RealtimeRecoveryExecutionResult.MergedIntoRoom
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RealtimeRecoveryExecutionResult.Retryable(ROOM_MERGE_FAILED)
        }
    }

    private companion object {
        const val MAX_GROUP_MESSAGES = 256
    }
}

private const val MAX_MEMBERS = 100_000L

// Accepts only a response for the requested message whose counts, member lists and member fields are consistent.
private fun GroupMessageReadStateDto.matches(
    expectedGroupId: Long,
    expectedMessageId: Long
): Boolean {
    if (groupId != expectedGroupId || messageId != expectedMessageId) return false
    if (
        readCount < 0 ||
        unreadCount < 0 ||
        totalCount < 0 ||
        readCount.toLong() + unreadCount != totalCount.toLong() ||
        read.size != readCount ||
        unread.size != unreadCount ||
        read.size.toLong() + unread.size != totalCount.toLong() ||
        read.size.toLong() + unread.size > MAX_MEMBERS
    ) return false
    // Read members need a positive readAt and unread members must have none; a null readAt counts
    // as 0 and fails.
    if (read.any { (it.readAt ?: 0L) <= 0L } || unread.any { it.readAt != null }) return false
    val members = read + unread
    // A user listed twice, or in both lists, makes the distinct count smaller than the member
    // count and rejects the response.
    return members.map(GroupReadMemberDto::userId).distinct().size == members.size &&
        members.all {
            it.userId > 0L &&
                it.userName.length <= 512 &&
                it.groupAlias.length <= 512 &&
                it.groupNickname.length <= 512 &&
                it.icon.length <= 4096 &&
                it.iconGaussian.length <= 4096
        }
}

private const val INVALID_RESPONSE = "group_read_contract_missing_data"
private const val CONTRADICTORY_RESPONSE = "group_read_contract_rejected"
private const val CAPABILITY_UNAVAILABLE = "group_read_exact_target_unavailable"
private const val PARENT_SCOPE_REJECTED = "group_read_group_scope_ambiguous"
private const val ROOM_MERGE_FAILED = "group_read_room_merge_failure"

private fun capabilityCode(code: Int): String =
    "group_read_capability_$code"

private fun rejectedCode(code: Int): String =
    "group_read_rejected_$code"

private fun GroupReadMemberDto.toPatch(read: Boolean): GroupMessageReadMemberPatch =
    GroupMessageReadMemberPatch(
        userId = userId,
        userName = userName,
        groupAlias = groupAlias,
        groupNickname = groupNickname,
        icon = icon,
        iconGaussian = iconGaussian,
        read = read,
        readAt = readAt
    )
