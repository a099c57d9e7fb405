/*
 * Merges server recovery data for group chats into Room, covering per-message read aggregates with
 * their member rows and per-group thread snapshots. Each public merge runs as one transaction: it
 * validates every patch, compares it with the stored row's revision, and then writes. If any check
 * fails, requireState throws GroupRecoveryPersistenceException, and the whole merge rolls back.
 * Read states skip stale patches, while thread snapshots reject regressions outright. The read
 * queries expose the stored rows in a fixed order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadMemberPatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupRecoveryPersistenceException
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadPatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadSnapshotPatch

@Dao
abstract class GroupRecoveryDao {
    /**
     * Client-side size caps checked by the validate functions; string limits count Kotlin chars
     * via length.
     */
    private companion object {
        const val MAX_GROUP_READ_MEMBERS = 100_000
        const val MAX_THREADS_PER_SNAPSHOT = 1_001
        const val MAX_NAME_CHARS = 256
        const val MAX_ICON_CHARS = 64
        const val MAX_ICON_COLOR_CHARS = 32
        const val MAX_PREVIEW_CHARS = 4_096
        const val MAX_MEMBER_NAME_CHARS = 512
        const val MAX_MEMBER_ICON_CHARS = 4_096
    }

    /**
     * Merges a batch of read aggregates. Each patch wins only if its sourceEventId is not older
     * than the stored one, and a winning patch replaces the target's full member list.
     */
    @Transaction
    open suspend fun mergeMessageReadStates(patches: List<GroupMessageReadStatePatch>) {
        requireState(patches.isNotEmpty()) { "Group-read recovery cannot merge an empty target set" }
        // Targets are keyed by the (chatId, messageId) pair, so two patches for one message in the
        // same batch are rejected rather than resolved by order.
        requireState(patches.map { it.chatId to it.messageId }.distinct().size == patches.size) {
            "Group-read recovery contains duplicate message targets"
        }
        val accepted = patches.mapNotNull { patch ->
            validate(patch)
            // The lookup runs inside the transaction, so the revision comparison and the later
            // writes see the same stored state.
            val current = messageReadState(patch.chatId, patch.messageId)
            requireState(current == null || current.groupId == patch.groupId) {
                "Group-read recovery changed the group bound to an existing message target"
            }
            // Stale patches are dropped silently, and equal revisions are rewritten. With stored
            // sourceEventId 7, a patch with 5 is skipped, while one with 7 or 9 is written.
            if (current != null && current.sourceEventId > patch.sourceEventId) return@mapNotNull null
            patch to GroupMessageReadStateEntity(
                chatId = patch.chatId,
                groupId = patch.groupId,
                messageId = patch.messageId,
                readCount = patch.readCount,
                unreadCount = patch.unreadCount,
                totalCount = patch.totalCount,
                sourceEventId = patch.sourceEventId,
                updatedAt = patch.updatedAt,
            )
        }
        // If every patch was stale, nothing is written and no member rows are touched.
        if (accepted.isEmpty()) return
        // Aggregate rows are written before their members, and the validation pass has already
        // finished for the whole batch by this point.
        upsertMessageReadStates(accepted.map { it.second })
        // Deleting before inserting removes members that are missing from the new patch, which
        // REPLACE alone would leave in place.
        accepted.forEach { (patch, _) ->
            deleteMessageReadMembers(patch.chatId, patch.messageId)
            if (patch.members.isNotEmpty()) upsertMessageReadMembers(patch.members.map { it.asEntity(patch) })
        }
    }

    /**
     * Replaces a group's whole thread state with one snapshot. A snapshot with an older
     * threadVersion throws instead of being skipped. For example, with stored (version 3, event
     * 10), a snapshot at (3, 9) fails, while (3, 10) and (4, 1) pass.
     */
    @Transaction
    open suspend fun mergeThreadSnapshot(snapshot: GroupThreadSnapshotPatch) {
        validate(snapshot)
        val current = threadSettings(snapshot.groupId)
        requireState(
            current == null ||
                snapshot.threadVersion > current.threadVersion ||
                (snapshot.threadVersion == current.threadVersion && snapshot.sourceEventId >= current.sourceEventId),
        ) { "Group-thread recovery snapshot regressed behind Room" }

        // Clearing all of the group's threads first makes the snapshot authoritative, so threads
        // absent from it disappear, and a disabled snapshot leaves no thread rows.
        deleteThreads(snapshot.groupId)
        upsertThreadSettings(
            GroupThreadSettingsEntity(
                groupId = snapshot.groupId,
                chatId = snapshot.chatId,
                enabled = snapshot.enabled,
                maxThreadCount = snapshot.maxThreadCount,
                threadVersion = snapshot.threadVersion,
                canManageThreads = snapshot.canManageThreads,
                sourceEventId = snapshot.sourceEventId,
                updatedAt = snapshot.updatedAt,
            ),
        )
        if (snapshot.threads.isNotEmpty()) upsertThreads(snapshot.threads.map { it.asEntity(snapshot) })
    }

    /**
     * REPLACE turns these inserts into upserts keyed by each entity's primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertMessageReadStates(states: List<GroupMessageReadStateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertMessageReadMembers(members: List<GroupMessageReadMemberEntity>)

    @Query("DELETE FROM group_message_read_members WHERE chatId = :chatId AND messageId = :messageId")
    protected abstract suspend fun deleteMessageReadMembers(chatId: Long, messageId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertThreadSettings(settings: GroupThreadSettingsEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertThreads(threads: List<GroupThreadEntity>)

    @Query("DELETE FROM group_threads WHERE groupId = :groupId")
    protected abstract suspend fun deleteThreads(groupId: Long): Int

    /**
     * Also used by mergeMessageReadStates to fetch the stored revision and group binding.
     */
    @Query("SELECT * FROM group_message_read_states WHERE chatId = :chatId AND messageId = :messageId")
    abstract suspend fun messageReadState(chatId: Long, messageId: Long): GroupMessageReadStateEntity?

    @Query("SELECT * FROM group_message_read_members WHERE chatId = :chatId AND messageId = :messageId ORDER BY readAt IS NULL ASC, readAt ASC, userId ASC")
    abstract suspend fun messageReadMembers(chatId: Long, messageId: Long): List<GroupMessageReadMemberEntity>

    /**
     * Puts the default thread first, then pinned threads, then higher sortOrder and newer updates,
     * with threadId breaking ties.
     */
    @Query("SELECT * FROM group_threads WHERE groupId = :groupId ORDER BY isDefault DESC, pinned DESC, sortOrder DESC, updateTime DESC, threadId DESC")
    abstract suspend fun threads(groupId: Long): List<GroupThreadEntity>

    @Query("SELECT * FROM group_thread_settings WHERE groupId = :groupId")
    abstract suspend fun threadSettings(groupId: Long): GroupThreadSettingsEntity?

    private fun validate(patch: GroupMessageReadStatePatch) {
        // Checks a read patch for internal consistency; it never touches the database.
        requireState(patch.chatId > 0L && patch.groupId > 0L && patch.messageId > 0L) {
            "Group-read recovery scope is invalid"
        }
        requireState(patch.readCount >= 0 && patch.unreadCount >= 0 && patch.totalCount >= 0) {
            "Group-read recovery counters must not be negative"
        }
        // Widening to Long keeps the sum from overflowing Int, so two large counters cannot wrap
        // around to a matching total.
        requireState(patch.readCount.toLong() + patch.unreadCount == patch.totalCount.toLong()) {
            "Group-read recovery counters do not add up"
        }
        // The member list must be complete. For example, totalCount 5 requires exactly 5 member
        // rows, and only up to 100,000 are allowed.
        requireState(patch.members.size == patch.totalCount && patch.members.size <= MAX_GROUP_READ_MEMBERS) {
            "Group-read recovery member rows do not match aggregate counters"
        }
        requireState(patch.members.count { it.read } == patch.readCount) {
            "Group-read recovery member states do not match the read counter"
        }
        requireState(patch.members.map { it.userId }.distinct().size == patch.members.size) {
            "Group-read recovery contains duplicate members"
        }
        // A read member needs a positive readAt, and an unread member must have a null readAt.
        patch.members.forEach { member ->
            requireState(
                member.userId > 0L &&
                    (if (member.read) member.readAt != null && member.readAt > 0L else member.readAt == null),
            ) { "Group-read recovery member identity is invalid" }
            requireState(
                member.userName.length <= MAX_MEMBER_NAME_CHARS &&
                    member.groupAlias.length <= MAX_MEMBER_NAME_CHARS &&
                    member.groupNickname.length <= MAX_MEMBER_NAME_CHARS &&
                    member.icon.length <= MAX_MEMBER_ICON_CHARS &&
                    member.iconGaussian.length <= MAX_MEMBER_ICON_CHARS,
            ) { "Group-read recovery member text exceeds a client limit" }
        }
        // Both revision fields must be positive; the merge compares sourceEventId against stored
        // rows.
        requireState(patch.sourceEventId > 0L && patch.updatedAt > 0L) {
            "Group-read recovery revision is invalid"
        }
    }

    /**
     * Checks a thread snapshot's identity, size limits and per-row counters before anything is
     * deleted.
     */
    private fun validate(snapshot: GroupThreadSnapshotPatch) {
        requireState(
            snapshot.groupId > 0L && snapshot.chatId > 0L && snapshot.maxThreadCount > 0 &&
                snapshot.threadVersion >= 0L && snapshot.sourceEventId > 0L && snapshot.updatedAt > 0L,
        ) { "Group-thread recovery snapshot identity is invalid" }
        requireState(snapshot.threads.size <= MAX_THREADS_PER_SNAPSHOT) {
            "Group-thread recovery snapshot exceeds the client limit"
        }
        // Allows one row beyond the declared count: maxThreadCount 10 accepts up to 11 rows. The
        // Long arithmetic avoids overflow when maxThreadCount is Int.MAX_VALUE.
        requireState(snapshot.threads.size <= snapshot.maxThreadCount + 1L) {
            "Group-thread recovery snapshot exceeds the server-declared group limit"
        }
        requireState(snapshot.enabled || snapshot.threads.isEmpty()) {
            "Disabled group-thread snapshot must not contain rows"
        }
        // For an enabled snapshot, exactly one row must have threadId 0 with isDefault set; a
        // disabled snapshot is already required to be empty.
        requireState(
            if (snapshot.enabled) snapshot.threads.count { it.threadId == 0L && it.isDefault } == 1 else true,
        ) { "Enabled group-thread snapshot must contain exactly one default row" }
        requireState(snapshot.threads.map { it.threadId }.distinct().size == snapshot.threads.size) {
            "Group-thread recovery snapshot contains duplicate thread ids"
        }
        // No row's threadVersion may exceed the snapshot's own threadVersion.
        snapshot.threads.forEach { thread ->
            requireState(
                thread.threadId >= 0L && thread.status in 1..2 && thread.sortOrder >= 0L &&
                    thread.creatorId >= 0L && thread.messageCount >= 0 &&
                    thread.lastMessageTime >= 0L && thread.latestChatIdx >= 0L &&
                    thread.unreadCount >= 0 && thread.mentionedCount >= 0 &&
                    thread.muteUntil >= 0L && thread.readChatIdx >= 0L &&
                    thread.createTime >= 0L && thread.updateTime >= 0L &&
                    thread.threadVersion >= 0L && thread.threadVersion <= snapshot.threadVersion,
            ) { "Group-thread recovery row contains an invalid counter or identity" }
            // The counters must nest: mentions are at most unread, and unread is at most
            // messageCount. For example, 4 mentions with 3 unread fails.
            requireState(
                thread.unreadCount <= thread.messageCount &&
                    thread.mentionedCount <= thread.unreadCount,
            ) { "Group-thread recovery unread projection is inconsistent" }
            requireState(
                thread.name.length <= MAX_NAME_CHARS &&
                    thread.icon.length <= MAX_ICON_CHARS &&
                    thread.iconColor.length <= MAX_ICON_COLOR_CHARS &&
                    thread.lastMessagePreview.length <= MAX_PREVIEW_CHARS,
            ) { "Group-thread recovery row exceeds a client text limit" }
            // Only threadId 0 may carry the default flag, so the uniqueness check above cannot be
            // met by another id.
            requireState(!thread.isDefault || thread.threadId == 0L) {
                "Group-thread recovery default thread identity is invalid"
            }
        }
    }

    /**
     * Builds a row that takes the group, chat and revision from the snapshot. Every row stores the
     * snapshot's threadVersion as snapshotVersion, and threadId 0 is stored as default even
     * without the flag.
     */
    private fun GroupThreadPatch.asEntity(snapshot: GroupThreadSnapshotPatch) = GroupThreadEntity(
        groupId = snapshot.groupId,
        threadId = threadId,
        chatId = snapshot.chatId,
        name = name,
        icon = icon,
        iconColor = iconColor,
        isDefault = isDefault || threadId == 0L,
        status = status,
        sortOrder = sortOrder,
        creatorId = creatorId,
        messageCount = messageCount,
        lastMessagePreview = lastMessagePreview,
        lastMessageTime = lastMessageTime,
        latestChatIdx = latestChatIdx,
        unreadCount = unreadCount,
        mentionedCount = mentionedCount,
        muted = muted,
        muteUntil = muteUntil,
        pinned = pinned,
        readChatIdx = readChatIdx,
        markedUnread = markedUnread,
        createTime = createTime,
        updateTime = updateTime,
        threadVersion = threadVersion,
        snapshotVersion = snapshot.threadVersion,
        sourceEventId = snapshot.sourceEventId,
    )

    /**
     * Member rows inherit the ids and revision fields of their aggregate, so all rows for one
     * message share one sourceEventId.
     */
    private fun GroupMessageReadMemberPatch.asEntity(aggregate: GroupMessageReadStatePatch) = GroupMessageReadMemberEntity(
        chatId = aggregate.chatId,
        groupId = aggregate.groupId,
        messageId = aggregate.messageId,
        userId = userId,
        userName = userName,
        groupAlias = groupAlias,
        groupNickname = groupNickname,
        icon = icon,
        iconGaussian = iconGaussian,
        read = read,
        readAt = readAt,
        sourceEventId = aggregate.sourceEventId,
        updatedAt = aggregate.updatedAt,
    )

    private fun requireState(condition: Boolean, message: () -> String) {
        if (!condition) throw GroupRecoveryPersistenceException(message())
    }
}
