/*
 * Keeps a per-device realtime ledger in Room: each received frame becomes an event row plus
 * recovery obligation rows, and one checkpoint row holds the last received id, the confirmed ACK
 * prefix, an optional pending replay boundary and a phase string. commitFrame advances the
 * received cursor, confirmAck stamps an event and walks the ledger to move the confirmed prefix,
 * and commitBoundary records a replay page and sets the phase to LIVE, REPLAY_DRAINING_ACKS or
 * RECONNECT_READY. beginReconnect then consumes a RECONNECT_READY boundary. Due obligations are
 * leased in groups by claimNextBackfill and finished by resolveBackfillLease or failBackfillLease,
 * which find the rows again through the lease's exact claim and expiry times. compactLedger
 * deletes acknowledged events up to the confirmed prefix once none of their obligations is left
 * unresolved.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeAckCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillFailureOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillLease
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeCompactionOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimePersistenceException
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeRecoveryTarget
import tech.pelmevex.matrixxchat.core.database.realtime.advanceConfirmedReceivedPrefix

// Realtime event ledger, per-device checkpoints and recovery obligations. Every validation failure is reported as a
// RealtimePersistenceException.
@Dao
abstract class RealtimeDao {

    /**
     * Returns null for a device that has no checkpoint row yet; commitFrame and commitBoundary
     * then start from emptyCheckpoint, while beginReconnect and confirmAck throw.
     */
    @Query(
        "SELECT * FROM realtime_checkpoints WHERE device_id = :deviceId",
    )
    abstract suspend fun checkpoint(deviceId: String): RealtimeCheckpointEntity?

    @Query(
        "SELECT * FROM realtime_events " +
            "WHERE device_id = :deviceId AND event_id = :eventId",
    )
    /**
     * commitFrame uses this lookup to recognise a redelivered event, and confirmAck uses it to
     * refuse an ACK for an event that was never stored.
     */
    abstract suspend fun event(deviceId: String, eventId: Long): RealtimeEventEntity?

    @Query(
        "SELECT * FROM realtime_events " +
            "WHERE device_id = :deviceId AND event_id > :afterEventId " +
            "ORDER BY event_id LIMIT :limit",
    )
    /**
     * Pages are in ascending event id, strictly after the cursor, because confirmAck hands each
     * page to advanceConfirmedReceivedPrefix in order. confirmAck relies on the default limit of
     * ACK_DRAIN_BATCH_SIZE (512) to recognise a short final page.
     */
    abstract suspend fun eventsAfter(
        deviceId: String,
        afterEventId: Long,
        limit: Int = ACK_DRAIN_BATCH_SIZE,
    ): List<RealtimeEventEntity>

    /**
     * Returns the obligations of one event in every state, sorted by chat and then reason so the
     * listing is stable.
     */
    @Query(
        "SELECT * FROM realtime_backfills " +
            "WHERE device_id = :deviceId AND event_id = :eventId " +
            "ORDER BY chat_id, reason",
    )
    abstract suspend fun backfillsForEvent(
        deviceId: String,
        eventId: Long,
    ): List<RealtimeBackfillEntity>

    /**
     * A row is due when it is PENDING or RETRY_WAIT, or when it is IN_FLIGHT with lease_expires_at
     * at or before now, so an expired lease becomes claimable again. Rows of the foreground chat,
     * or of any chat listed in realtime_viewport_priorities for the device, sort into bucket 0
     * ahead of all others, then by event, chat and reason.
     */
    @Query(
        "SELECT * FROM realtime_backfills " +
            "WHERE device_id = :deviceId AND state IN " +
            "('PENDING', 'RETRY_WAIT', 'IN_FLIGHT') " +
            "AND (state != 'IN_FLIGHT' OR lease_expires_at <= :now) " +
            "ORDER BY CASE WHEN (:foregroundChatId IS NOT NULL AND " +
            "chat_id = :foregroundChatId) OR " +
            "EXISTS (SELECT 1 FROM realtime_viewport_priorities viewport " +
            "WHERE viewport.device_id = realtime_backfills.device_id AND " +
            "viewport.chat_id = realtime_backfills.chat_id) THEN 0 ELSE 1 END, " +
            "event_id, chat_id, reason LIMIT :limit",
    )
    abstract suspend fun dueBackfills(
        deviceId: String,
        now: Long,
        foregroundChatId: Long? = null,
        limit: Int = 20,
    ): List<RealtimeBackfillEntity>

    /**
     * Uses the same due filter as dueBackfills, restricted to one chat and reason, oldest event
     * first; this is the group that claimNextBackfill leases together, capped at its group limit.
     */
    @Query(
        "SELECT * FROM realtime_backfills " +
            "WHERE device_id = :deviceId AND chat_id = :chatId AND reason = :reason " +
            "AND state IN ('PENDING', 'RETRY_WAIT', 'IN_FLIGHT') " +
            "AND (state != 'IN_FLIGHT' OR lease_expires_at <= :now) " +
            "ORDER BY event_id, chat_id, reason LIMIT :limit",
    )
    abstract suspend fun claimableBackfills(
        deviceId: String,
        chatId: Long,
        reason: String,
        now: Long,
        limit: Int,
    ): List<RealtimeBackfillEntity>

    /**
     * Matches only rows still held by one lease: IN_FLIGHT, with the exact lease expiry, with
     * updated_at equal to the claim time that claimNextBackfill stamped, and within the lease's
     * event bound. If the rows were claimed again after expiry, their times differ, so the old
     * lease matches nothing.
     */
    @Query(
        "SELECT * FROM realtime_backfills " +
            "WHERE device_id = :deviceId AND chat_id = :chatId AND reason = :reason " +
            "AND state = 'IN_FLIGHT' AND lease_expires_at = :leaseExpiresAt " +
            "AND updated_at = :claimedAt AND event_id <= :throughEventId " +
            "ORDER BY event_id, chat_id, reason",
    )
    abstract suspend fun leasedBackfills(
        deviceId: String,
        chatId: Long,
        reason: String,
        throughEventId: Long,
        claimedAt: Long,
        leaseExpiresAt: Long,
    ): List<RealtimeBackfillEntity>

    /**
     * A candidate lies within the confirmed prefix, was ACKed strictly before the cutoff, and has
     * no obligation in any state other than RESOLVED. This includes events with no obligations at
     * all.
     */
    @Query(
        "SELECT * FROM realtime_events " +
            "WHERE device_id = :deviceId AND event_id <= :throughEventId " +
            "AND ack_confirmed_at IS NOT NULL AND ack_confirmed_at < :ackConfirmedBefore " +
            "AND NOT EXISTS (" +
            "SELECT 1 FROM realtime_backfills backfill " +
            "WHERE backfill.device_id = realtime_events.device_id " +
            "AND backfill.event_id = realtime_events.event_id " +
            "AND backfill.state != 'RESOLVED'" +
            ") " +
            "ORDER BY event_id LIMIT :limit",
    )
    abstract suspend fun compactableEvents(
        deviceId: String,
        throughEventId: Long,
        ackConfirmedBefore: Long,
        limit: Int,
    ): List<RealtimeEventEntity>

    /**
     * The IS NULL guard makes the stamp write once: a second ACK for the same event updates 0
     * rows, which confirmAck treats as a failure.
     */
    @Query(
        "UPDATE realtime_events SET ack_confirmed_at = :confirmedAt " +
            "WHERE device_id = :deviceId AND event_id = :eventId " +
            "AND ack_confirmed_at IS NULL",
    )
    abstract suspend fun markAckConfirmed(
        deviceId: String,
        eventId: Long,
        confirmedAt: Long,
    ): Int

    /**
     * ABORT makes a conflicting insert throw instead of overwriting. commitFrame checks for an
     * existing event first so that a redelivery never reaches this call.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertEvent(event: RealtimeEventEntity)

    /**
     * ABORT makes a constraint conflict throw, which rolls back the surrounding transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertBackfills(
        backfills: List<RealtimeBackfillEntity>,
    )

    /**
     * Returns how many rows matched by primary key; every caller compares this count with the list
     * size so that a partial update is rejected.
     */
    @Update
    abstract suspend fun updateBackfills(
        backfills: List<RealtimeBackfillEntity>,
    ): Int

    /**
     * REPLACE writes the whole row. Every caller passes a copy of the checkpoint it just read, so
     * the fields it does not change carry over.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertCheckpoint(
        checkpoint: RealtimeCheckpointEntity,
    )

    /**
     * Deletes the RESOLVED rows of the listed events only where the same event has no row in any
     * other state. An EXHAUSTED or IN_FLIGHT row therefore keeps every obligation row of that
     * event.
     */
    @Query(
        "DELETE FROM realtime_backfills " +
            "WHERE device_id = :deviceId AND state = 'RESOLVED' " +
            "AND event_id IN (:eventIds) " +
            "AND NOT EXISTS (" +
            "SELECT 1 FROM realtime_backfills unfinished " +
            "WHERE unfinished.device_id = realtime_backfills.device_id " +
            "AND unfinished.event_id = realtime_backfills.event_id " +
            "AND unfinished.state != 'RESOLVED'" +
            ")",
    )
    abstract suspend fun deleteResolvedBackfills(
        deviceId: String,
        eventIds: List<Long>,
    ): Int

    /**
     * Repeats the candidate filter and also requires that no obligation row of any state remains,
     * so the resolved rows have to be deleted before this runs.
     */
    @Query(
        "DELETE FROM realtime_events " +
            "WHERE device_id = :deviceId AND event_id <= :throughEventId " +
            "AND event_id IN (:eventIds) " +
            "AND ack_confirmed_at IS NOT NULL AND ack_confirmed_at < :ackConfirmedBefore " +
            "AND NOT EXISTS (" +
            "SELECT 1 FROM realtime_backfills backfill " +
            "WHERE backfill.device_id = realtime_events.device_id " +
            "AND backfill.event_id = realtime_events.event_id" +
            ")",
    )
    abstract suspend fun deleteCompactableEvents(
        deviceId: String,
        eventIds: List<Long>,
        throughEventId: Long,
        ackConfirmedBefore: Long,
    ): Int

    // Moves a checkpoint whose confirmed ACK prefix reached the pending replay boundary into CONNECTING, clears the
    // pending boundary and returns the cursor to reconnect from.
    open suspend fun beginReconnect(deviceId: String, startedAt: Long): Long {
        // Unlike commitFrame and commitBoundary, a missing checkpoint is not created here, because
        // there is no boundary to reconnect from.
        val checkpoint = checkpoint(deviceId)
            ?: throw RealtimePersistenceException("Realtime reconnect has no device checkpoint")
        // RECONNECT_READY is set only by commitBoundary or confirmAck, and only when a boundary
        // with more pages is pending and the confirmed prefix has reached its next cursor.
        state(checkpoint.phase == "RECONNECT_READY") {
            "Realtime reconnect started before the local ACK prefix was confirmed"
        }
        val selectedCursor = checkpoint.pendingBoundaryNextEventId
            ?: throw RealtimePersistenceException("Realtime reconnect has no replay boundary")
        // The prefix may be past the boundary cursor: with a next cursor of 40 and a confirmed
        // prefix of 45, the check passes.
        state(checkpoint.lastAckedEventId >= selectedCursor && checkpoint.lastAckedEventId > 0L) {
            "Realtime reconnect cursor is ahead of the local confirmed ACK prefix"
        }
        upsertCheckpoint(
            checkpoint.copy(
                pendingBoundarySinceEventId = null,
                pendingBoundaryNextEventId = null,
                pendingBoundaryHasMore = null,
                phase = "CONNECTING",
                updatedAt = startedAt,
            ),
        )
        // Returns the confirmed prefix rather than the boundary cursor, so in that example the
        // reconnect resumes after 45, not 40.
        return checkpoint.lastAckedEventId
    }

    @Transaction
    // Records a replay boundary: queues history recovery for every affected chat and moves the checkpoint phase.
    open suspend fun commitBoundary(
        commit: RealtimeBoundaryCommit,
    ): RealtimeBoundaryCommitOutcome {
        validateBoundary(commit)
        // A device's first boundary starts from an empty checkpoint.
        val selectedCheckpoint = checkpoint(commit.deviceId)
            ?: emptyCheckpoint(commit.deviceId, commit.committedAt)
        // Rejects a replay that starts past what was acknowledged; for example, a since cursor of
        // 10 against a confirmed prefix of 8 throws.
        state(selectedCheckpoint.lastAckedEventId >= commit.sinceEventId) {
            "Realtime boundary moved ahead of the requested local cursor"
        }
        // The next cursor must already be durably received, unless the boundary did not move at all.
        state(
            commit.nextSinceEventId <= selectedCheckpoint.lastReceivedEventId ||
                commit.nextSinceEventId == commit.sinceEventId,
        ) { "Realtime boundary cursor was not durably received" }
        // A final page (hasMore false) is allowed only if nothing received lies beyond its next
        // cursor or if every received event is already acknowledged. With 50 received, a next
        // cursor of 45 and 47 acknowledged, this throws.
        state(
            commit.hasMore ||
                selectedCheckpoint.lastReceivedEventId <= commit.nextSinceEventId ||
                selectedCheckpoint.lastAckedEventId >= selectedCheckpoint.lastReceivedEventId,
        ) { "Final realtime boundary orphaned locally received events" }
        // Boundary obligations are due as soon as they are committed.
        if (commit.affectedChatIds.isNotEmpty()) {
            // Boundary obligations carry nextSinceEventId as their event id, so while they are
            // unresolved a ledger event with that id cannot be compacted. validateBoundary keeps
            // this id above zero whenever there are chats.
            insertBackfills(
                commit.affectedChatIds.map { chatId ->
                    RealtimeBackfillEntity(
                        deviceId = commit.deviceId,
                        eventId = commit.nextSinceEventId,
                        chatId = chatId,
                        reason = "REPLAY_BOUNDARY_HISTORY",
                        nextAttemptAt = commit.committedAt,
                        createdAt = commit.committedAt,
                        updatedAt = commit.committedAt,
                    )
                },
            )
        }
        // Another replay page may be requested once the confirmed ACK prefix already covers the next cursor.
        val reconnectReady = commit.hasMore &&
            selectedCheckpoint.lastAckedEventId >= commit.nextSinceEventId
        // With hasMore, a next cursor of 30 and a confirmed prefix of 30, the phase becomes
        // RECONNECT_READY; with a prefix of 25 it becomes REPLAY_DRAINING_ACKS until confirmAck
        // reaches 30. A final page clears the pending boundary and goes LIVE.
        upsertCheckpoint(
            selectedCheckpoint.copy(
                pendingBoundarySinceEventId = if (commit.hasMore) commit.sinceEventId else null,
                pendingBoundaryNextEventId = if (commit.hasMore) commit.nextSinceEventId else null,
                pendingBoundaryHasMore = if (commit.hasMore) true else null,
                phase = if (reconnectReady) "RECONNECT_READY"
                else if (commit.hasMore) "REPLAY_DRAINING_ACKS" else "LIVE",
                updatedAt = commit.committedAt,
            ),
        )
        // Reports the unchanged confirmed prefix and whether a reconnect may start now.
        return RealtimeBoundaryCommitOutcome(
            selectedCheckpoint.lastAckedEventId,
            reconnectReady,
        )
    }

    @Transaction
    // Stores a received event with its recovery obligations and advances the last received cursor. A redelivered
    // event with identical content is reported as replayed.
    open suspend fun commitFrame(commit: RealtimeFrameCommit): RealtimeFrameCommitOutcome {
        validateFrame(commit)
        // The checkpoint is read inside the transaction so that the regression check and the
        // cursor update see the same row.
        val selectedCheckpoint = checkpoint(commit.deviceId)
            ?: emptyCheckpoint(commit.deviceId, commit.committedAt)
        // The replay check runs before the regression check, so a redelivery passes even though
        // its id is not past the received cursor.
        val selectedEvent = event(commit.deviceId, commit.eventId)
        if (selectedEvent != null) {
            // A replay must carry the stored content; its recovery obligations are inserted again.
            state(
                selectedEvent.payloadDigest == commit.payloadDigest &&
                    selectedEvent.kind == commit.kind,
            ) { "Realtime event identity was replayed with different content" }
            // A replay leaves the checkpoint untouched.
            insertFrameBackfills(commit)
            return RealtimeFrameCommitOutcome.REPLAYED
        }
        // Strictly increasing: with 12 received, a new event 12 is impossible and an unknown event
        // 11, for example one already compacted, is rejected.
        state(commit.eventId > selectedCheckpoint.lastReceivedEventId) {
            "Realtime event regressed behind the last received event"
        }
        // The event row is written before its obligations so that both share one event id within
        // the transaction.
        insertEvent(
            RealtimeEventEntity(
                deviceId = commit.deviceId,
                eventId = commit.eventId,
                payloadDigest = commit.payloadDigest,
                kind = commit.kind,
                receivedAt = commit.committedAt,
            ),
        )
        insertFrameBackfills(commit)
        // Only the received cursor and the update time change; the ACK prefix and the phase are
        // left to confirmAck and commitBoundary.
        upsertCheckpoint(
            selectedCheckpoint.copy(
                lastReceivedEventId = commit.eventId,
                updatedAt = commit.committedAt,
            ),
        )
        return RealtimeFrameCommitOutcome.APPLIED
    }

    @Transaction
    // Deletes one batch of acknowledged events up to the confirmed ACK prefix, together with their resolved backfills.
    open suspend fun compactLedger(
        deviceId: String,
        ackConfirmedBefore: Long,
        limit: Int = DEFAULT_COMPACTION_BATCH_SIZE,
    ): RealtimeCompactionOutcome {
        state(validDeviceId(deviceId)) { "Realtime compaction device id is invalid" }
        state(ackConfirmedBefore > 0L) { "Realtime compaction audit cutoff is invalid" }
        state(limit in 1..MAX_COMPACTION_BATCH_SIZE) {
            "Realtime compaction batch size is invalid"
        }
        // A missing checkpoint counts as cursor 0, which compacts nothing.
        val readCursor = checkpoint(deviceId)?.lastAckedEventId ?: 0L
        if (readCursor <= 0L) return RealtimeCompactionOutcome(readCursor, 0, 0, 0)
        // The confirmed prefix is the upper bound, so unacknowledged events are never candidates.
        val candidates = compactableEvents(deviceId, readCursor, ackConfirmedBefore, limit)
        if (candidates.isEmpty()) return RealtimeCompactionOutcome(readCursor, 0, 0, 0)
        val selectedIds = candidates.map { it.eventId }
        // This must run first: deleteCompactableEvents refuses any event that still has an
        // obligation row, even a resolved one.
        val deletedBackfills = deleteResolvedBackfills(deviceId, selectedIds)
        val deletedEvents = deleteCompactableEvents(
            deviceId, selectedIds, readCursor, ackConfirmedBefore,
        )
        // The delete repeats the candidate filter. A smaller count throws, which rolls back this
        // transaction, including the backfill deletes.
        state(deletedEvents == candidates.size) {
            "Realtime compaction did not delete every selected event"
        }
        // Returns the cursor, the number of candidates, the events deleted and the obligation rows
        // deleted.
        return RealtimeCompactionOutcome(readCursor, candidates.size, deletedEvents, deletedBackfills)
    }

    @Transaction
    // Stamps the ACK on a durably received event, then advances the confirmed prefix over the ledger.
    open suspend fun confirmAck(
        deviceId: String,
        eventId: Long,
        confirmedAt: Long,
    ): RealtimeAckCommitOutcome {
        // Ids and times start at 1; zero or negative values are rejected before any read.
        state(eventId > 0L && confirmedAt > 0L) { "Realtime ACK confirmation is invalid" }
        state(event(deviceId, eventId) != null) {
            "Realtime ACK does not match a durably received event"
        }
        // A repeated ACK updates 0 rows and throws, so an ACK is never stamped twice.
        val updatedRows = markAckConfirmed(deviceId, eventId, confirmedAt)
        state(updatedRows == 1) { "Realtime ACK confirmation did not update exactly one event" }
        val selectedCheckpoint = checkpoint(deviceId)
            ?: throw RealtimePersistenceException("Realtime ACK has no device checkpoint")
        // Starts from the stored prefix and pulls pages of up to 512 later events, letting
        // advanceConfirmedReceivedPrefix decide how far the prefix moves on each page.
        var confirmedCursor = selectedCheckpoint.lastAckedEventId
        while (true) {
            val events = eventsAfter(deviceId, confirmedCursor)
            if (events.isEmpty()) break
            val nextCursor = advanceConfirmedReceivedPrefix(confirmedCursor, events)
            // No progress on a page means the prefix is blocked there, so later pages are not
            // read.
            if (nextCursor == confirmedCursor) break
            confirmedCursor = nextCursor
            // A short page is the last one.
            if (events.size < ACK_DRAIN_BATCH_SIZE) break
        }
        val pendingNextEventId = selectedCheckpoint.pendingBoundaryNextEventId
        // Readiness needs a pending boundary with more pages. For example, with a pending next
        // cursor of 30 and the prefix moving from 25 to 31, the phase becomes RECONNECT_READY;
        // otherwise the stored phase is kept.
        val reconnectReady = selectedCheckpoint.pendingBoundaryHasMore == true &&
            pendingNextEventId != null &&
            confirmedCursor >= pendingNextEventId
        upsertCheckpoint(
            selectedCheckpoint.copy(
                lastAckedEventId = confirmedCursor,
                phase = if (reconnectReady) "RECONNECT_READY" else selectedCheckpoint.phase,
                updatedAt = confirmedAt,
            ),
        )
        // The second field is true only when this ACK moved the prefix.
        return RealtimeAckCommitOutcome(
            confirmedCursor,
            confirmedCursor != selectedCheckpoint.lastAckedEventId,
            reconnectReady,
        )
    }

    @Transaction
    // Picks the due obligation ranked first by foreground chat and then viewport order, and leases every claimable
    // obligation of the same chat and reason.
    open suspend fun claimNextBackfill(
        deviceId: String,
        now: Long,
        leaseExpiresAt: Long,
        foregroundChatId: Long?,
        viewportChatIds: List<Long> = emptyList(),
        groupLimit: Int,
    ): RealtimeBackfillLease? {
        state(validDeviceId(deviceId)) { "Realtime recovery device id is invalid" }
        // The lease must end after the claim time; resolve and fail later check their times
        // against the claim.
        state(now > 0L && leaseExpiresAt > now) { "Realtime recovery lease time is invalid" }
        state(foregroundChatId == null || foregroundChatId > 0L) {
            "Realtime recovery foreground chat is invalid"
        }
        // At most 50 positive viewport chat ids are accepted.
        state(
            viewportChatIds.size <= MAX_VIEWPORT_PRIORITY_CHATS &&
                viewportChatIds.all { it > 0L },
        ) { "Realtime recovery viewport priority is invalid" }
        state(groupLimit in 1..MAX_BACKFILL_GROUP_SIZE) {
            "Realtime recovery group limit is invalid"
        }
        // Ranks chats in order, with the foreground chat first and duplicates keeping their first
        // index: foreground 7 with viewport [3, 7, 9] gives {7:0, 3:1, 9:2}.
        val priorities = (listOfNotNull(foregroundChatId) + viewportChatIds)
            .distinct()
            .withIndex()
            .associate { (index, chatId) -> chatId to index }
        // Only a bounded head of due obligations is ranked; chats without a priority rank last.
        val candidate = dueBackfills(
            deviceId = deviceId,
            now = now,
            foregroundChatId = foregroundChatId,
            limit = MAX_PRIORITY_SCAN_SIZE,
        ).minByOrNull {
            // minByOrNull keeps the first element with the lowest rank, so equally ranked rows
            // keep the SQL order (bucket, event, chat, reason).
            priorities[it.chatId] ?: Int.MAX_VALUE
        } ?: return null
        val selectedChatId = candidate.chatId
        val selectedReason = candidate.reason
        // Both queries apply the same due filter inside one transaction, so the candidate's own
        // group should be visible here.
        val selected = claimableBackfills(
            deviceId,
            selectedChatId,
            selectedReason,
            now,
            groupLimit,
        )
        state(selected.isNotEmpty()) {
            "Realtime recovery candidate disappeared inside its transaction"
        }
        // Each claim counts as an attempt; failBackfillLease compares this incremented count with
        // its limit.
        val leased = selected.map { backfill ->
            state(backfill.attemptCount < Int.MAX_VALUE) {
                "Realtime recovery attempt counter overflowed"
            }
            // updatedAt equals the claim time, which is how leasedBackfills later recognises rows
            // still held by this lease.
            backfill.copy(
                state = "IN_FLIGHT",
                attemptCount = backfill.attemptCount + 1,
                nextAttemptAt = leaseExpiresAt,
                lastError = null,
                updatedAt = now,
            )
        }
        // The claim is all or nothing: a shortfall throws and rolls back every row of the group.
        state(updateBackfills(leased) == leased.size) {
            "Realtime recovery lease did not claim every selected obligation"
        }
        // throughEventId is the highest leased event, so the event bound in leasedBackfills covers
        // the whole group. attemptCount is the highest count in the group, for example 3 when the
        // rows hold 1 and 3.
        return RealtimeBackfillLease(
            deviceId = deviceId,
            chatId = selectedChatId,
            reason = selectedReason,
            throughEventId = leased.maxOf { it.eventId },
            claimedAt = now,
            leaseExpiresAt = leaseExpiresAt,
            attemptCount = leased.maxOf { it.attemptCount },
            itemCount = leased.size,
            // Every distinct target scope among the leased obligations.
            targets = leased.map {
                // Several obligations with the same chat and scopes collapse into one target, so
                // there can be fewer targets than items.
                RealtimeRecoveryTarget(it.chatId, it.parentScopeId, it.itemScopeId)
            }.distinct(),
        )
    }

    @Transaction
    // Marks the obligations still held by the lease as resolved and returns how many were updated.
    open suspend fun resolveBackfillLease(
        lease: RealtimeBackfillLease,
        resolvedAt: Long,
    ): Int {
        // Checks only the lease's own fields; ownership is settled by leasedGroup.
        lease.assertStructurallyValid()
        state(resolvedAt >= lease.claimedAt) { "Realtime recovery resolution time is invalid" }
        val leased = leasedGroup(lease)
        // A stale or expired-and-reclaimed lease resolves nothing and returns 0 without error.
        if (leased.isEmpty()) return 0
        // RESOLVED rows get the largest possible next attempt time and become deletable by
        // compactLedger once their event is compactable.
        val terminal = leased.map {
            it.copy(
                state = "RESOLVED",
                nextAttemptAt = Long.MAX_VALUE,
                lastError = null,
                updatedAt = resolvedAt,
            )
        }
        state(updateBackfills(terminal) == terminal.size) {
            "Realtime recovery resolution did not update every leased obligation"
        }
        return terminal.size
    }

    @Transaction
    // A lease that no longer owns any obligation is a no-op.
    open suspend fun failBackfillLease(
        lease: RealtimeBackfillLease,
        failedAt: Long,
        retryAt: Long,
        maximumAttempts: Int,
        failureCode: String,
    ): RealtimeBackfillFailureOutcome {
        lease.assertStructurallyValid()
        // Retry must come strictly after the failure, and the failure must not come before the
        // claim.
        state(failedAt >= lease.claimedAt && retryAt > failedAt) {
            "Realtime recovery retry time is invalid"
        }
        state(maximumAttempts in 1..MAX_BACKFILL_ATTEMPTS) {
            "Realtime recovery attempt limit is invalid"
        }
        // The code is stored as lastError, so its length and characters are bounded here.
        state(
            failureCode.isNotBlank() &&
                failureCode.length <= MAX_FAILURE_CODE_LENGTH,
        ) { "Realtime recovery failure code is invalid" }
        state(failureCode.none { it.isISOControl() }) {
            "Realtime recovery failure code contains control characters"
        }
        val leased = leasedGroup(lease)
        // A lease that no longer owns any rows returns zero counts and writes nothing.
        if (leased.isEmpty()) return RealtimeBackfillFailureOutcome(retryScheduledCount = 0, exhaustedCount = 0)
        // Obligations that used up their attempts become terminal; the rest wait until retryAt.
        val updated = leased.map {
            // The count already includes the current claim: with maximumAttempts 3, a row on its
            // third attempt becomes EXHAUSTED, while one on its second goes to RETRY_WAIT. An
            // EXHAUSTED row is not RESOLVED, so its event stays out of compaction.
            val exhausted = it.attemptCount >= maximumAttempts
            it.copy(
                state = if (exhausted) "EXHAUSTED" else "RETRY_WAIT",
                nextAttemptAt = if (exhausted) Long.MAX_VALUE else retryAt,
                lastError = failureCode,
                updatedAt = failedAt,
            )
        }
        state(updateBackfills(updated) == updated.size) {
            "Realtime recovery failure did not update every leased obligation"
        }
        // The two counts always add up to the number of leased rows.
        return RealtimeBackfillFailureOutcome(
            retryScheduledCount = updated.count { it.state == "RETRY_WAIT" },
            exhaustedCount = updated.count { it.state == "EXHAUSTED" },
        )
    }

    // Queues one recovery obligation per recovery target of the frame.
    private suspend fun insertFrameBackfills(commit: RealtimeFrameCommit) {
        // validateFrame already requires at least one target, so this return only guards direct
        // calls.
        if (commit.recoveryTargets.isEmpty()) return
        // Every target of one frame gets the same reason, derived from the frame kind.
        val backfills = commit.recoveryTargets.map { target ->
            RealtimeBackfillEntity(
                deviceId = commit.deviceId,
                eventId = commit.eventId,
                chatId = target.chatId,
                reason = recoveryReason(commit.kind),
                parentScopeId = target.parentScopeId,
                itemScopeId = target.itemScopeId,
                // A new obligation is due as soon as it is committed.
                nextAttemptAt = commit.committedAt,
                createdAt = commit.committedAt,
                updatedAt = commit.committedAt,
            )
        }
        // Redelivered frames also come through here, so their obligations are inserted again under
        // the same event id.
        insertBackfills(backfills)
    }

    // Rejects a malformed frame before anything is persisted.
    private fun validateFrame(commit: RealtimeFrameCommit) {
        state(validDeviceId(commit.deviceId)) { "Realtime device id is invalid" }
        state(commit.eventId > 0L && commit.committedAt > 0L) { "Realtime event identity is invalid" }
        // Accepts exactly 64 lowercase hexadecimal characters; uppercase hex is rejected.
        state(commit.payloadDigest.matches(Regex("[0-9a-f]{64}"))) {
            "Realtime event digest is invalid"
        }
        // Each supported kind has a route in recoveryReason, so insertFrameBackfills does not
        // throw for a validated frame.
        state(commit.kind in SUPPORTED_FRAME_KINDS) {
            "Realtime event kind is invalid"
        }
        state(
            commit.affectedChatIds.isNotEmpty() &&
                commit.affectedChatIds.all { it > 0L },
        ) { "Realtime event must have a recoverable chat scope" }
        state(commit.recoveryTargets.isNotEmpty()) {
            "Realtime event must have a recovery target"
        }
        state(
            commit.recoveryTargets.all {
                it.chatId > 0L && it.parentScopeId >= 0L && it.itemScopeId >= 0L
            },
        ) { "Realtime event recovery target is invalid" }
        // The distinct chats of the targets must equal affectedChatIds. Several targets in one
        // chat are allowed: targets in chats 4, 4 and 9 give {4, 9}.
        state(
            commit.recoveryTargets.mapTo(linkedSetOf()) { it.chatId } ==
                commit.affectedChatIds,
        ) { "Realtime event chat scopes disagree with its recovery targets" }
    }

    /**
     * Rejects a malformed boundary before the checkpoint is read.
     */
    private fun validateBoundary(commit: RealtimeBoundaryCommit) {
        state(validDeviceId(commit.deviceId)) { "Realtime device id is invalid" }
        // Cursor zero is allowed here; regressions are checked against the checkpoint inside the transaction.
        state(commit.sinceEventId >= 0L && commit.nextSinceEventId >= commit.sinceEventId) {
            "Realtime boundary cursor is invalid"
        }
        state(commit.affectedChatIds.all { it > 0L }) {
            "Realtime boundary chat scope is invalid"
        }
        // Obligations are keyed to the next cursor, so a boundary with next cursor 0 may carry no
        // chats; since 0 and next 0 with no chats is accepted.
        state(
            commit.nextSinceEventId > 0L || commit.affectedChatIds.isEmpty(),
        ) { "Realtime zero-cursor boundary cannot create recovery obligations" }
        state(commit.committedAt > 0L) { "Realtime boundary commit time is invalid" }
    }

    /**
     * Maps the lease's fields one to one onto the ownership query.
     */
    private suspend fun leasedGroup(
        lease: RealtimeBackfillLease,
    ): List<RealtimeBackfillEntity> {
        return leasedBackfills(
            deviceId = lease.deviceId,
            chatId = lease.chatId,
            reason = lease.reason,
            throughEventId = lease.throughEventId,
            claimedAt = lease.claimedAt,
            leaseExpiresAt = lease.leaseExpiresAt,
        )
    }

    /**
     * Checks only the lease's own fields, without touching the database.
     */
    private fun RealtimeBackfillLease.assertStructurallyValid() {
        state(validDeviceId(deviceId)) { "Realtime recovery lease device id is invalid" }
        state(chatId > 0L && throughEventId > 0L) {
            "Realtime recovery lease scope is invalid"
        }
        state(reason in SUPPORTED_RECOVERY_REASONS) {
            "Realtime recovery lease reason is invalid"
        }
        state(claimedAt > 0L && leaseExpiresAt > claimedAt) {
            "Realtime recovery lease time is invalid"
        }
        state(attemptCount > 0 && itemCount > 0) {
            "Realtime recovery lease counters are invalid"
        }
        // Targets are distinct, so there can be no more of them than leased items, and all must
        // belong to the lease's chat.
        state(
            targets.size <= itemCount &&
                targets.all {
                    it.chatId == chatId &&
                        it.parentScopeId >= 0L &&
                        it.itemScopeId >= 0L
                },
        ) { "Realtime recovery lease targets are invalid" }
    }

    /**
     * REPLAY_BOUNDARY_HISTORY is never produced here; only commitBoundary creates obligations with
     * that reason.
     */
    private fun recoveryReason(kind: String): String {
        return when (kind) {
            "MESSAGE" -> "DURABLE_MESSAGE_HISTORY"
            "CHAT_READ", "CHAT_MUTATION" -> "DURABLE_CHAT_SYNC"
            "GROUP_READ" -> "DURABLE_GROUP_READ_STATE"
            "GROUP_THREAD", "GROUP_THREAD_STATE" -> "DURABLE_GROUP_THREAD_SYNC"
            else -> throw RealtimePersistenceException("Realtime event kind has no recovery route")
        }
    }

    /**
     * The length limit counts UTF-8 bytes, not characters: 100 two-byte characters make 200 bytes
     * and are rejected. Leading or trailing whitespace and control characters are also rejected.
     */
    private fun validDeviceId(value: String): Boolean {
        return value == value.trim() &&
            value.toByteArray(Charsets.UTF_8).size in 1..128 &&
            value.none { it.isISOControl() }
    }

    private fun emptyCheckpoint(
        deviceId: String,
        updatedAt: Long,
    ): RealtimeCheckpointEntity {
        // All fields other than the device and the time take the entity's constructor defaults.
        return RealtimeCheckpointEntity(deviceId = deviceId, updatedAt = updatedAt)
    }

    private fun state(condition: Boolean, message: () -> String) {
        if (!condition) {
            throw RealtimePersistenceException(message())
        }
    }

    private companion object {
        /**
         * Serves both as the confirmAck page size and as the short-page test that ends its loop.
         */
        const val ACK_DRAIN_BATCH_SIZE = 512
        /**
         * Upper bound for the maximumAttempts argument of failBackfillLease.
         */
        const val MAX_BACKFILL_ATTEMPTS = 100
        const val MAX_BACKFILL_GROUP_SIZE = 512
        const val MAX_COMPACTION_BATCH_SIZE = 512
        const val MAX_FAILURE_CODE_LENGTH = 128

        // Number of due obligations inspected when choosing a priority candidate.
        const val MAX_PRIORITY_SCAN_SIZE = MAX_BACKFILL_GROUP_SIZE
        /**
         * Caps the viewport list accepted by claimNextBackfill.
         */
        const val MAX_VIEWPORT_PRIORITY_CHATS = 50

        /**
         * Works out to 256 events per compaction call by default.
         */
        const val DEFAULT_COMPACTION_BATCH_SIZE = MAX_COMPACTION_BATCH_SIZE / 2

        /**
         * Every reason that recoveryReason or commitBoundary can write, used to check leases.
         */
        val SUPPORTED_RECOVERY_REASONS = setOf(
            "DURABLE_MESSAGE_HISTORY",
            "DURABLE_CHAT_SYNC",
            "DURABLE_GROUP_READ_STATE",
            "DURABLE_GROUP_THREAD_SYNC",
            "REPLAY_BOUNDARY_HISTORY",
        )

        /**
         * Each kind maps to a reason in recoveryReason.
         */
        val SUPPORTED_FRAME_KINDS = setOf(
            "MESSAGE",
            "CHAT_MUTATION",
            "CHAT_READ",
            "GROUP_READ",
            "GROUP_THREAD",
            "GROUP_THREAD_STATE",
        )
    }
}
