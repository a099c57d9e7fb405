/*
 * Persists chat history paging state in Room. For each chat, thread scope and stream kind it keeps
 * one history window row, a set of sync gap rows, and the message rows that fetched pages bring
 * in. Callers feed each fetched page to commitPage. It validates the page, treats a repeat of the
 * last request as a replay, checks continuation cursors against the stored window, merges the
 * messages, recomputes the window's range, boundaries and cursors, and then rewrites the gaps.
 * recordAttempt, recordFailure and restartSnapshot only touch the window's bookkeeping, and any
 * rule violation throws HistorySyncStateException inside the running transaction.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitMode
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit
import tech.pelmevex.matrixxchat.core.database.history.HistorySyncStateException
import tech.pelmevex.matrixxchat.core.database.history.RemoteHistoryGap
import tech.pelmevex.matrixxchat.core.database.history.RemoteMessagePatch
import tech.pelmevex.matrixxchat.core.model.BoundaryState

@Dao
abstract class HistoryDao {
    /**
     * Emits null while no window row exists for the scope and emits again after writes to
     * history_windows; the defaults pick the unthreaded message stream.
     */
    @Query(
        "SELECT * FROM history_windows " +
            "WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind",
    )
    abstract fun observeWindow(
        chatId: Long,
        threadScope: String = "",
        streamKind: String = STREAM_KIND_MESSAGE,
    ): Flow<HistoryWindowEntity?>

    /**
     * Gaps come out newest first here, the reverse of the order gaps() returns.
     */
    @Query(
        "SELECT * FROM sync_gaps " +
            "WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind ORDER BY startIdx DESC",
    )
    abstract fun observeGaps(
        chatId: Long,
        threadScope: String = "",
        streamKind: String = STREAM_KIND_MESSAGE,
    ): Flow<List<SyncGapEntity>>

    /**
     * One-shot read of the same row; every write method below copies it as its base, falling back
     * to emptyWindow when it returns null.
     */
    @Query(
        "SELECT * FROM history_windows " +
            "WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind",
    )
    abstract suspend fun window(
        chatId: Long,
        threadScope: String = "",
        streamKind: String = STREAM_KIND_MESSAGE,
    ): HistoryWindowEntity?

    @Query(
        "SELECT * FROM sync_gaps " +
            "WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind ORDER BY startIdx",
    )
    /**
     * Ascending by startIdx; reconcileGaps reads the stored set through this before subtracting
     * repaired ranges.
     */
    abstract suspend fun gaps(
        chatId: Long,
        threadScope: String = "",
        streamKind: String = STREAM_KIND_MESSAGE,
    ): List<SyncGapEntity>

    /**
     * Searches one chat across all thread scopes; rows matched by IN always carry a non-null
     * chatIdx, which mergeMessages relies on when it keys the result by index.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND chatIdx IN (:chatIndexes)")
    abstract suspend fun messagesByChatIndexes(
        chatId: Long,
        chatIndexes: List<Long>,
    ): List<MessageEntity>

    /**
     * Not limited to one chat, so a client message id can match a row from another chat;
     * mergeMessages rejects that case after the lookup.
     */
    @Query("SELECT * FROM messages WHERE cmid IN (:cmids)")
    abstract suspend fun messagesByCmids(cmids: List<String>): List<MessageEntity>

    /**
     * Returns null when no message sits at that index.
     */
    @Query("SELECT localId FROM messages WHERE chatId = :chatId AND chatIdx = :chatIdx LIMIT 1")
    abstract suspend fun localIdForChatIdx(
        chatId: Long,
        chatIdx: Long,
    ): String?

    @Query("UPDATE outbox_messages SET state = 'DELIVERED', updatedAt = :committedAt WHERE chatId = :chatId AND cmid IN (:cmids)")
    abstract suspend fun acknowledgeOutboxesFromHistory(
        chatId: Long,
        cmids: List<String>,
        committedAt: Long,
    ): Int

    /**
     * Counts rows strictly below the index that are not FAILED and already have a server index, so
     * local sends still waiting for an index never count; commitPage treats a non-zero result as
     * more local history on the older side.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND threadScope = :threadScope AND status <> 'FAILED' AND chatIdx IS NOT NULL AND chatIdx < :chatIdx")
    abstract suspend fun confirmedCountBefore(
        chatId: Long,
        threadScope: String,
        chatIdx: Long,
    ): Int

    /**
     * Mirror of confirmedCountBefore for the newer side.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND threadScope = :threadScope AND status <> 'FAILED' AND chatIdx IS NOT NULL AND chatIdx > :chatIdx")
    abstract suspend fun confirmedCountAfter(
        chatId: Long,
        threadScope: String,
        chatIdx: Long,
    ): Int

    @Upsert
    abstract suspend fun upsertMessages(items: List<MessageEntity>)

    /**
     * Replaces the whole row, so callers always copy the current window first to keep the columns
     * they do not touch.
     */
    @Upsert
    abstract suspend fun upsertWindow(window: HistoryWindowEntity)

    @Upsert
    abstract suspend fun upsertGap(gap: SyncGapEntity)

    /**
     * reconcileGaps calls this only after deleteGaps, so it writes the complete new set.
     */
    @Upsert
    abstract suspend fun upsertGaps(gaps: List<SyncGapEntity>)

    /**
     * Removes only a gap whose bounds match exactly; a gap that was split or merged under other
     * bounds stays in place.
     */
    @Query("DELETE FROM sync_gaps WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind AND startIdx = :startIdx AND endIdx = :endIdx")
    abstract suspend fun deleteGap(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        startIdx: Long,
        endIdx: Long,
    )

    /**
     * Clears the whole gap set for one scope; reconcileGaps deletes and then rewrites inside
     * commitPage's transaction.
     */
    @Query(
        "DELETE FROM sync_gaps " +
            "WHERE chatId = :chatId AND threadScope = :threadScope AND streamKind = :streamKind",
    )
    abstract suspend fun deleteGaps(
        chatId: Long,
        threadScope: String,
        streamKind: String,
    )

    /**
     * Returns retryable gaps whose retry time has come, highest endIdx first. PERMANENT gaps never
     * qualify because of their status, and asEntity also gives them Long.MAX_VALUE as retry time.
     */
    @Query(
        "SELECT * FROM sync_gaps " +
            "WHERE chatId = :chatId AND threadScope=:threadScope AND streamKind = :streamKind " +
            "AND status='PENDING' AND nextAttemptAt <= :now " +
            "ORDER BY endIdx DESC LIMIT :limit",
    )
    abstract suspend fun dueGaps(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        now: Long,
        limit: Int = 20,
    ): List<SyncGapEntity>

    /**
     * Marks a fetch as started, creating the window row if needed and clearing any earlier error.
     */
    @Transaction
    open suspend fun recordAttempt(
        chatId: Long,
        threadScope: String,
        streamKind: String = STREAM_KIND_MESSAGE,
        attemptedAt: Long,
    ) {
        upsertWindow(
            (window(chatId, threadScope, streamKind) ?: emptyWindow(chatId, threadScope, streamKind)).copy(
                lastAttemptAt = attemptedAt,
                lastError = null,
            ),
        )
    }

    /**
     * Same as recordAttempt, but stores the error cut to MAX_ERROR_LENGTH characters.
     */
    @Transaction
    open suspend fun recordFailure(
        chatId: Long,
        threadScope: String,
        streamKind: String = STREAM_KIND_MESSAGE,
        attemptedAt: Long,
        error: String,
    ) {
        upsertWindow(
            (window(chatId, threadScope, streamKind) ?: emptyWindow(chatId, threadScope, streamKind)).copy(
                lastAttemptAt = attemptedAt,
                lastError = error.take(MAX_ERROR_LENGTH),
            ),
        )
    }

    /**
     * Drops everything that ties the window to a server snapshot: both server boundaries go back
     * to UNKNOWN, and cursors, watermark, revision and the replay key are cleared. The cached
     * range, local boundaries and contract version stay. Afterwards an authoritative page sent
     * with a request cursor fails the stale cursor check, because no stored cursor can match it,
     * and a repeat of the last request is applied again instead of replayed.
     */
    @Transaction
    open suspend fun restartSnapshot(
        chatId: Long,
        threadScope: String,
        streamKind: String = STREAM_KIND_MESSAGE,
        attemptedAt: Long,
        reason: String,
    ) {
        val current = window(chatId, threadScope, streamKind) ?: emptyWindow(chatId, threadScope, streamKind)
        upsertWindow(
            current.copy(
                serverOlderBoundary = BoundaryState.UNKNOWN.name,
                serverNewerBoundary = BoundaryState.UNKNOWN.name,
                snapshotHighWatermark = null,
                sourceRevision = null,
                olderCursor = null,
                newerCursor = null,
                lastRequestKey = null,
                lastResponseDigest = null,
                lastAttemptAt = attemptedAt,
                lastError = reason.take(MAX_ERROR_LENGTH),
            ),
        )
    }

    /**
     * Applies one fetched page atomically and reports APPLIED, or REPLAYED when nothing was
     * written. The message merge must land before the boundary counts, which read the messages
     * table. Any failed check throws and rolls back the merge as well.
     */
    @Transaction
    open suspend fun commitPage(commit: HistoryPageCommit): HistoryCommitOutcome {
        validateCommit(commit)
        val existing = window(commit.chatId, commit.threadScope, commit.streamKind)
        // Only the last request key is stored. The same key with the same digest is a no-op. The
        // same key with a different digest means one request got two answers and is rejected.
        // Older keys are not remembered and would be applied again. A new window has a null key,
        // which never equals the non-blank key validateCommit requires.
        if (existing?.lastRequestKey == commit.requestKey) {
            checkState(existing?.lastResponseDigest == commit.responseDigest) {
                "The same history request produced a different response"
            }
            return HistoryCommitOutcome.REPLAYED
        }
        // An authoritative page that continues from a cursor must extend the stored window
        // exactly: the cursor must be the one saved for that direction, and the watermark and
        // source revision must be unchanged. validateCommit already limits cursor requests to
        // OLDER or NEWER, so the else branch only yields null, which fails the check.
        if (commit.authoritative && commit.requestCursor != null) {
            checkState(existing != null) { "History continuation has no local window" }
            val expectedCursor = when (commit.mode) {
                HistoryCommitMode.OLDER -> existing?.olderCursor
                HistoryCommitMode.NEWER -> existing?.newerCursor
                else -> null
            }
            checkState(expectedCursor == commit.requestCursor) { "History continuation cursor is stale" }
            checkState(existing?.snapshotHighWatermark == commit.snapshotHighWatermark) {
                "History continuation crossed snapshot watermark"
            }
            checkState(existing?.sourceRevision == commit.sourceRevision) {
                "History continuation crossed source revision"
            }
        }
        // A gap fill extends the existing window only when that window was itself stored under
        // history-v2; otherwise it falls through to the mode rules below.
        val isGapFill = commit.resolvedGapStart != null && commit.resolvedGapEnd != null
        val extendsSameWindow = isGapFill && existing?.contractVersion == HISTORY_V2
        mergeMessages(commit.items, commit.committedAt)
        // Null for an empty page; since items are strictly ascending these are also the first and
        // last indexes.
        val visibleOldest = commit.items.minOfOrNull { it.chatIdx }
        val visibleNewest = commit.items.maxOfOrNull { it.chatIdx }
        // The page grows the stored window only if a window exists and the target was found. It
        // must also be either a v2 gap fill, or an OLDER/NEWER page that is legacy or carries a
        // cursor. An authoritative OLDER/NEWER page without a cursor starts a new snapshot and
        // replaces the window, as do LATEST and AROUND pages that are not v2 gap fills.
        val isContinuation = !commit.missingTarget && existing != null && (
            extendsSameWindow || (
                commit.mode in setOf(HistoryCommitMode.OLDER, HistoryCommitMode.NEWER) &&
                    (!commit.authoritative || commit.requestCursor != null)
                )
            )
        val base = existing ?: emptyWindow(commit.chatId, commit.threadScope, commit.streamKind)
        // Example: stored range 100..200 and an OLDER continuation carrying 50..99 gives 50..200.
        // A LATEST page carrying 300..350 gives 300..350. A missing target leaves 100..200. An
        // empty page that is not a continuation clears the range to null.
        val oldest = when {
            commit.missingTarget -> base.oldestChatIdx
            isContinuation -> minNullable(base.oldestChatIdx, visibleOldest)
            else -> visibleOldest
        }
        val newest = when {
            commit.missingTarget -> base.newestChatIdx
            isContinuation -> maxNullable(base.newestChatIdx, visibleNewest)
            else -> visibleNewest
        }
        // Local boundaries describe the messages table, not the server. A side is MORE_AVAILABLE
        // when a confirmed message beyond the new range is already stored, for example one kept
        // from an earlier window. It is COMPLETE when none is, or when the range is null.
        val visibleOlder = if (oldest == null) {
            BoundaryState.COMPLETE
        } else {
            if (confirmedCountBefore(commit.chatId, commit.threadScope, oldest) > 0) {
                BoundaryState.MORE_AVAILABLE
            } else {
                BoundaryState.COMPLETE
            }
        }
        val visibleNewer = if (newest == null) {
            BoundaryState.COMPLETE
        } else {
            if (confirmedCountAfter(commit.chatId, commit.threadScope, newest) > 0) {
                BoundaryState.MORE_AVAILABLE
            } else {
                BoundaryState.COMPLETE
            }
        }
        // A missing target or a v2 gap fill leaves every server-side field as it was. A
        // continuation replaces only the side it paged toward: an OLDER page keeps the stored
        // newer boundary and cursor, and a NEWER page keeps the older ones. Any other page takes
        // both sides from the commit.
        val preserveServerBoundaries = commit.missingTarget || extendsSameWindow
        val serverOlder = when {
            preserveServerBoundaries -> base.serverOlderBoundary
            isContinuation && commit.mode == HistoryCommitMode.NEWER -> base.serverOlderBoundary
            else -> commit.olderBoundary.name
        }
        val serverNewer = when {
            preserveServerBoundaries -> base.serverNewerBoundary
            isContinuation && commit.mode == HistoryCommitMode.OLDER -> base.serverNewerBoundary
            else -> commit.newerBoundary.name
        }
        val olderCursor = when {
            preserveServerBoundaries -> base.olderCursor
            isContinuation && commit.mode == HistoryCommitMode.NEWER -> base.olderCursor
            else -> commit.olderCursor
        }
        val newerCursor = when {
            preserveServerBoundaries -> base.newerCursor
            isContinuation && commit.mode == HistoryCommitMode.OLDER -> base.newerCursor
            else -> commit.newerCursor
        }
        // lastSuccessAt keeps its old value only when the target was missing and the window still
        // holds no range; otherwise it becomes the commit time.
        upsertWindow(
            base.copy(
                oldestChatIdx = oldest,
                newestChatIdx = newest,
                localOlderBoundary = visibleOlder.name,
                localNewerBoundary = visibleNewer.name,
                serverOlderBoundary = serverOlder,
                serverNewerBoundary = serverNewer,
                snapshotHighWatermark = if (preserveServerBoundaries) {
                    base.snapshotHighWatermark
                } else {
                    commit.snapshotHighWatermark
                },
                sourceRevision = if (preserveServerBoundaries) base.sourceRevision else commit.sourceRevision,
                contractVersion = if (preserveServerBoundaries) base.contractVersion else commit.contractVersion,
                olderCursor = olderCursor,
                newerCursor = newerCursor,
                lastRequestKey = commit.requestKey,
                lastResponseDigest = commit.responseDigest,
                lastAttemptAt = commit.committedAt,
                lastSuccessAt = if (
                    commit.missingTarget &&
                    base.oldestChatIdx == null &&
                    base.newestChatIdx == null
                ) {
                    base.lastSuccessAt
                } else {
                    commit.committedAt
                },
                lastError = null,
            ),
        )
        // Runs even for an empty page, because an authoritative tip page with no items still drops
        // the stored gaps.
        reconcileGaps(commit)
        return HistoryCommitOutcome.APPLIED
    }

    /**
     * Matches each remote message to a stored row by chat index and by client message id,
     * preferring the index match; when both match they must be the same local message. Unmatched
     * messages are inserted with the remote localId. Example: a local send with cmid c1 and no
     * chatIdx, returned by history at index 42, is found through c1, gains chatIdx 42 and becomes
     * DELIVERED, and its outbox row is marked DELIVERED too.
     */
    private suspend fun mergeMessages(items: List<RemoteMessagePatch>, committedAt: Long) {
        if (items.isEmpty()) return
        // All items share one chat, which validateCommit enforces against commit.chatId.
        val chatId = items.first().chatId
        val existingByIndex = messagesByChatIndexes(chatId, items.map { it.chatIdx })
            .associateBy { requireNotNull(it.chatIdx) }
        val cmids = items.mapNotNull { it.cmid }.distinct()
        val existingByCmid = if (cmids.isEmpty()) emptyMap() else messagesByCmids(cmids).associateBy { requireNotNull(it.cmid) }
        upsertMessages(
            items.map { remote ->
                val byIndex = existingByIndex[remote.chatIdx]
                val byCmid = remote.cmid?.let { existingByCmid[it] }
                if (byIndex != null && byCmid != null) {
                    checkState(byIndex.localId == byCmid.localId) {
                        "History chat index and cmid identify different local messages"
                    }
                }
                val existing = byIndex ?: byCmid
                if (existing == null) {
                    // Unknown messages are inserted as DELIVERED with createdAt set to server
                    // time; the positional 0L and false fill constructor slots by order.
                    MessageEntity(
                        localId = remote.localId,
                        messageId = remote.messageId,
                        cmid = remote.cmid,
                        chatId = remote.chatId,
                        chatIdx = remote.chatIdx,
                        0L,
                        senderId = remote.senderId,
                        type = remote.type,
                        text = remote.text,
                        payloadDigest = remote.payloadDigest,
                        serverTime = remote.serverTime,
                        createdAt = remote.serverTime,
                        deliveryState = "DELIVERED",
                        threadScope = remote.threadScope,
                        false,
                    )
                } else {
                    // Needed because messagesByCmids searches every chat.
                    checkState(existing.chatId == remote.chatId) {
                        "History cmid crossed chat scope"
                    }
                    // A local row without a server index may take one, but a row that already has
                    // one must not move.
                    checkState(existing.chatIdx == null || existing.chatIdx == remote.chatIdx) {
                        "History cmid was acknowledged at a different chat index"
                    }
                    // A stored message whose content digest differs is rejected rather than
                    // overwritten.
                    checkState(existing.payloadDigest == remote.payloadDigest) {
                        "History payload changed at a stable message identity"
                    }
                    // Matched rows keep their localId, createdAt and other local columns and take
                    // the server's fields; a null remote cmid keeps the stored one.
                    existing.copy(
                        messageId = remote.messageId,
                        cmid = remote.cmid ?: existing.cmid,
                        chatIdx = remote.chatIdx,
                        senderId = remote.senderId,
                        type = remote.type,
                        text = remote.text,
                        serverTime = remote.serverTime,
                        deliveryState = "DELIVERED",
                        threadScope = remote.threadScope,
                    )
                }
            },
        )
        // Marks outbox rows for every cmid in the page as delivered, matched within this chat
        // only; rows already delivered get the new time again.
        if (cmids.isNotEmpty()) acknowledgeOutboxesFromHistory(chatId, cmids, committedAt)
    }

    private suspend fun reconcileGaps(commit: HistoryPageCommit) {
        val chatId = commit.chatId
        val threadScope = commit.threadScope
        val streamKind = commit.streamKind
        // An authoritative page at the tip replaces all previously known gaps.
        val startsTip = commit.authoritative &&
            !commit.missingTarget &&
            commit.resolvedGapStart == null &&
            commit.resolvedGapEnd == null &&
            (
                commit.mode in setOf(HistoryCommitMode.LATEST, HistoryCommitMode.AROUND) ||
                    commit.requestCursor == null
                )
        // A tip page starts from an empty list, so every stored gap is dropped, PERMANENT ones
        // included.
        var remaining = if (startsTip) emptyList() else gaps(chatId, threadScope, streamKind)
        val resolved = commit.resolvedGapStart
        val resolvedEnd = commit.resolvedGapEnd
        // Subtracting the repaired range splits or trims overlapping gaps. Trimmed pieces reset to
        // PENDING, zero attempts and due at commit time, while untouched gaps keep their state.
        // Example: gap 10..50 with repaired range 20..30 leaves 10..19 and 31..50, both due now.
        // Indexes in the range that got no message stay gaps only if the page reports them.
        if (resolved != null && resolvedEnd != null) {
            remaining = remaining.flatMap { gap ->
                gap.subtract(resolved, resolvedEnd).map { fragment ->
                    if (fragment == gap) {
                        fragment
                    } else {
                        fragment.copy(
                            status = "PENDING",
                            attemptCount = 0,
                            nextAttemptAt = commit.committedAt,
                            lastError = null,
                        )
                    }
                }
            }
        }
        // Reported gaps take precedence over stored gaps covering the same indexes: the overlap is
        // cut from the stored ones and the reported gap, with its own status and retry time, is
        // added instead.
        commit.gaps.forEach { repaired ->
            remaining = remaining.flatMap { gap -> gap.subtract(repaired.startChatIdx, repaired.endChatIdx) }
        }
        // The merged set replaces the stored one whole, so an empty result leaves the scope with
        // no gaps.
        val normalized = normalizeGaps(remaining + commit.gaps.map { it.asEntity(commit) })
        deleteGaps(chatId, threadScope, streamKind)
        if (normalized.isNotEmpty()) upsertGaps(normalized)
    }

    /**
     * Sorts by start, then end, and folds each gap into the previous one when they overlap or
     * touch and share reason and status. Gaps that differ in either stay separate even when they
     * overlap. A merged gap keeps the larger end, attempt count and retry time, and the later
     * gap's error, else the earlier one's. Example: PENDING 10..19 and PENDING 20..30 with the
     * same reason become 10..30.
     */
    private fun normalizeGaps(items: List<SyncGapEntity>): List<SyncGapEntity> {
        if (items.isEmpty()) return emptyList()
        val result = ArrayList<SyncGapEntity>(items.size)
        items.sortedWith(compareBy<SyncGapEntity> { it.startIdx }.thenBy { it.endIdx })
            .forEach { next ->
                val previous = result.lastOrNull()
                // The Long.MAX_VALUE guard keeps endIdx + 1 from overflowing for a gap that runs
                // to the top of the range.
                val overlapsOrTouches = previous != null && (
                    next.startIdx <= previous.endIdx ||
                        (previous.endIdx < Long.MAX_VALUE && next.startIdx == previous.endIdx + 1)
                    )
                if (
                    previous != null &&
                    overlapsOrTouches &&
                    previous.reason == next.reason &&
                    previous.status == next.status
                ) {
                    result[result.lastIndex] = previous.copy(
                        endIdx = maxOf(previous.endIdx, next.endIdx),
                        attemptCount = maxOf(previous.attemptCount, next.attemptCount),
                        nextAttemptAt = maxOf(previous.nextAttemptAt, next.nextAttemptAt),
                        lastError = next.lastError ?: previous.lastError,
                    )
                } else {
                    result += next
                }
            }
        return result
    }

    /**
     * Non-retryable gaps become PERMANENT with Long.MAX_VALUE as retry time, so they never come up
     * as due; retryable ones keep the server's attempt count and retry time.
     */
    private fun RemoteHistoryGap.asEntity(commit: HistoryPageCommit): SyncGapEntity = SyncGapEntity(
        chatId = commit.chatId,
        threadScope = commit.threadScope,
        streamKind = commit.streamKind,
        startIdx = startChatIdx,
        endIdx = endChatIdx,
        status = if (retryable) "PENDING" else "PERMANENT",
        reason = reason.name,
        attemptCount = attemptCount,
        nextAttemptAt = if (retryable) nextAttemptAt else Long.MAX_VALUE,
    )

    /**
     * Both ranges are inclusive, so sharing a single index counts as overlap.
     */
    private fun SyncGapEntity.overlaps(start: Long, end: Long): Boolean =
        startIdx <= end && endIdx >= start

    /**
     * Returns zero, one or two pieces. For gap 10..50: minus 20..30 gives 10..19 and 31..50, minus
     * 5..60 gives nothing, and minus 60..70 gives the gap unchanged. start - 1 and end + 1 only
     * run when they stay inside the gap's own bounds, so neither overflows.
     */
    private fun SyncGapEntity.subtract(start: Long, end: Long): List<SyncGapEntity> {
        if (!overlaps(start, end)) return listOf(this)
        return buildList {
            if (startIdx < start) add(copy(endIdx = start - 1))
            if (endIdx > end) add(copy(startIdx = end + 1))
        }
    }

    /**
     * Rejects a page before anything is read or written. Items must be strictly ascending by
     * chatIdx, distinct in message and client ids, and in the commit's chat; they must also be in
     * its thread when the commit names one, while an empty threadScope accepts any thread.
     */
    private fun validateCommit(commit: HistoryPageCommit) {
        checkState(commit.chatId > 0) { "History chat id must be positive" }
        checkState(commit.threadScope.length <= MAX_THREAD_SCOPE_LENGTH) {
            "History thread scope is too long"
        }
        checkState(commit.streamKind.isNotBlank()) { "History stream kind is required" }
        checkState(commit.contractVersion.isNotBlank()) { "History contract version is required" }
        checkState(commit.requestKey.isNotBlank() && commit.responseDigest.isNotBlank()) {
            "History request and response digests are required"
        }
        checkState(commit.committedAt > 0) { "History commit time must be positive" }
        checkState(commit.items.map { it.chatIdx }.distinct().size == commit.items.size) {
            "History commit contains duplicate chat indexes"
        }
        checkState(commit.items.map { it.messageId }.distinct().size == commit.items.size) {
            "History commit contains duplicate message ids"
        }
        checkState(commit.items.mapNotNull { it.cmid }.distinct().size == commit.items.count { it.cmid != null }) {
            "History commit contains duplicate client message ids"
        }
        checkState(commit.items.zipWithNext().all { (left, right) -> left.chatIdx < right.chatIdx }) {
            "History commit must be strictly ascending"
        }
        commit.items.forEach { item ->
            checkState(
                item.chatId == commit.chatId &&
                    item.chatIdx > 0 &&
                    item.messageId > 0 &&
                    item.localId.isNotBlank() &&
                    item.payloadDigest.isNotBlank() &&
                    item.serverTime > 0,
            ) { "History message crossed scope or contains invalid identity" }
            checkState(commit.threadScope.isEmpty() || item.threadScope == commit.threadScope) {
                "History message crossed thread scope"
            }
        }
        // Adjacent gaps such as 10..19 and 20..30 pass; only overlap or wrong order fails.
        checkState(commit.gaps.zipWithNext().all { (left, right) -> left.endChatIdx < right.startChatIdx }) {
            "History commit gaps overlap or are out of order"
        }
        // Each reported gap needs start at least 1, end at least start and below Long.MAX_VALUE,
        // and must not cover any item of the same page.
        commit.gaps.forEach { gap ->
            checkState(
                gap.startChatIdx > 0 &&
                    gap.endChatIdx >= gap.startChatIdx &&
                    gap.endChatIdx < Long.MAX_VALUE &&
                    gap.attemptCount >= 0 &&
                    gap.nextAttemptAt > 0,
            ) { "Invalid history gap" }
            checkState(commit.items.none { it.chatIdx in gap.startChatIdx..gap.endChatIdx }) {
                "History gap overlaps committed messages"
            }
        }
        // Either both resolved ends are given or neither; with only one, commitPage would not
        // treat the page as a gap fill.
        checkState((commit.resolvedGapStart == null) == (commit.resolvedGapEnd == null)) {
            "History resolved gap range must be complete"
        }
        if (commit.resolvedGapStart != null && commit.resolvedGapEnd != null) {
            checkState(
                commit.resolvedGapStart > 0 &&
                    commit.resolvedGapEnd >= commit.resolvedGapStart,
            ) { "Invalid resolved history gap range" }
            checkState(
                commit.items.all {
                    it.chatIdx in commit.resolvedGapStart..commit.resolvedGapEnd
                },
            ) { "History gap repair returned messages outside the requested range" }
        }
        // Authoritative pages must be history-v2 and carry a non-negative watermark and a source
        // revision. They must keep reported gaps at or below the watermark, and carry a request
        // cursor only in OLDER or NEWER mode. Legacy pages may claim no boundaries and carry no
        // cursors, so commitPage's cursor checks only ever see authoritative pages.
        if (commit.authoritative) {
            checkState(commit.contractVersion == HISTORY_V2) {
                "Unexpected authoritative history contract"
            }
            checkState(commit.snapshotHighWatermark != null && commit.snapshotHighWatermark >= 0) {
                "Authoritative history snapshot watermark is required"
            }
            checkState(!commit.sourceRevision.isNullOrBlank()) {
                "Authoritative history source revision is required"
            }
            checkState(commit.gaps.all { it.endChatIdx <= requireNotNull(commit.snapshotHighWatermark) }) {
                "History gap crossed snapshot watermark"
            }
            checkBoundaryCursor(commit.olderBoundary, commit.olderCursor, "older")
            checkBoundaryCursor(commit.newerBoundary, commit.newerCursor, "newer")
            checkState(
                commit.requestCursor == null ||
                    commit.mode in setOf(HistoryCommitMode.OLDER, HistoryCommitMode.NEWER)
            ) { "History continuation has an invalid mode" }
        } else {
            checkState(
                commit.olderBoundary == BoundaryState.UNKNOWN &&
                    commit.newerBoundary == BoundaryState.UNKNOWN,
            ) { "Legacy history must not claim authoritative boundaries" }
            checkState(
                commit.requestCursor == null &&
                    commit.olderCursor == null &&
                    commit.newerCursor == null,
            ) { "Legacy history must not persist v2 cursors" }
        }
    }

    /**
     * An authoritative boundary must be settled: MORE_AVAILABLE needs a non-blank cursor to
     * continue from, COMPLETE must have none, and UNKNOWN is rejected outright.
     */
    private fun checkBoundaryCursor(boundary: BoundaryState, cursor: String?, name: String) {
        when (boundary) {
            BoundaryState.MORE_AVAILABLE -> checkState(!cursor.isNullOrBlank()) {
                "$name cursor is required"
            }
            BoundaryState.COMPLETE -> checkState(cursor == null) {
                "$name cursor must be absent"
            }
            BoundaryState.UNKNOWN -> throw HistorySyncStateException(
                "Authoritative $name boundary cannot be unknown",
            )
        }
    }

    /**
     * Every rule failure becomes a HistorySyncStateException, which aborts the surrounding
     * transaction.
     */
    private fun checkState(condition: Boolean, message: () -> String) {
        if (!condition) throw HistorySyncStateException(message())
    }
    /**
     * Sets only the window's key; every other column takes the entity's defaults.
     */
    private fun emptyWindow(chatId: Long, threadScope: String, streamKind: String) =
        HistoryWindowEntity(
            chatId = chatId,
            threadScope = threadScope,
            streamKind = streamKind,
        )

    /**
     * A null side means no bound yet, so the other side wins; two nulls stay null.
     */
    private fun minNullable(left: Long?, right: Long?): Long? = when {
        left == null -> right
        right == null -> left
        else -> minOf(left, right)
    }

    private fun maxNullable(left: Long?, right: Long?): Long? = when {
        left == null -> right
        right == null -> left
        else -> maxOf(left, right)
    }

    /**
     * STREAM_KIND_MESSAGE is the default for parameters that have one. MAX_ERROR_LENGTH bounds
     * stored error text, and MAX_THREAD_SCOPE_LENGTH bounds commit thread scopes. HISTORY_V2 is
     * the only contract authoritative pages may use, and the one that lets a gap fill extend a
     * window.
     */
    private companion object {
        const val STREAM_KIND_MESSAGE = "message"
        const val MAX_ERROR_LENGTH = 512
        const val MAX_THREAD_SCOPE_LENGTH = 128
        const val HISTORY_V2 = "history-v2"
    }
}
