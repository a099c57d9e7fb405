/*
 * Declares Room queries over outbox_operations that read due work and move rows between the states
 * sending, retryable_failed and reconciling_message. The read queries treat a row as due when
 * next_attempt_at or lease_expires_at is at or before the caller's now, and cap results with
 * limit, which defaults to 20. The update queries are guarded by state, and some also by lease
 * owner. They return the number of changed rows, so zero means the guard matched nothing.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Transaction
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxReconciliationCandidateEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxSendCandidateEntity

@Dao
interface OutboxDao {
    @Query(
        "select * from outbox_operations where state in ('retryable_failed', 'reconciling_message') and " +
            "(next_attempt_at <= :now or lease_expires_at <= :now) order by updated_at asc limit :limit",
    )
    /**
     * Either timestamp alone makes a row due, so an expired lease surfaces it even when
     * next_attempt_at is later. A null lease_expires_at never matches on its own, because
     * comparing null gives null.
     */
    suspend fun due(
        now: Long,
        limit: Int = 20,
    ): List<OutboxOperationEntity>

    @Query(
        "select count(*) from outbox_operations where state in ('retryable_failed', 'sending', 'reconciling_message')",
    )
    /**
     * Unlike due, this also counts rows in sending.
     */
    suspend fun pendingCount(): Int

    @Query(
        """
        select exists(
            select 1 from outbox_operations
            where operation_type = 'send_message'
                and message_id is not null
                and state in ('retryable_failed', 'sending', 'reconciling_message')
        )
        """,
    )
    /**
     * Only send_message rows with a message_id count, in any of the three active states.
     */
    suspend fun hasOutstandingMessageSends(): Boolean

    @Query(
        """
        select exists(
            select 1 from outbox_operations
            where operation_type = 'send_message'
                and message_id is not null
                and state in ('reconciling_message', 'retryable_failed')
        )
        """,
    )
    /**
     * Same test as hasOutstandingMessageSends without sending, so a row leased for a send in
     * progress does not count here.
     */
    suspend fun hasOutstandingMessageReconciliations(): Boolean

    @Query("select * from outbox_operations where operation_id = :operationId")
    suspend fun operation(operationId: String): OutboxOperationEntity?

    /**
     * Returns one send candidate per operation.
     */
    @Query(
        """
        with first_candidate as (
            select operation_id, min(operation_seq) as operation_seq
            from outbox_operations
            where operation_type = 'send_message'
                and message_id is not null
                and state = 'retryable_failed'
                and next_attempt_at <= :now
            group by operation_id
        )
        select outbox.operation_id,
               outbox.message_id,
               outbox.payload_hash,
               outbox.message_retention_version,
               outbox.message_retention_generation
        from outbox_operations outbox
            join first_candidate candidate on candidate.operation_seq = outbox.operation_seq
        order by outbox.operation_seq asc
        limit :limit
        """,
    )
    /**
     * The CTE picks the smallest operation_seq per operation_id among due retryable sends, and the
     * join returns that row. For example, sequences 4 and 7 under one operation yield only the row
     * with 4. Results are ordered by operation_seq, not by updated_at.
     */
    suspend fun dueMessageSends(
        now: Long,
        limit: Int = 20,
    ): List<OutboxSendCandidateEntity>

    /**
     * Room runs this read inside a transaction; the filter is that of due, limited to
     * reconciling_message.
     */
    @Transaction
    @Query(
        "select * from outbox_operations where state = 'reconciling_message' and " +
            "(next_attempt_at <= :now or lease_expires_at <= :now) order by updated_at asc limit :limit",
    )
    suspend fun dueReconciliations(
        now: Long,
        limit: Int = 20,
    ): List<OutboxOperationEntity>

    @Query(
        """
        select outbox.operation_id,
               outbox.message_id,
               outbox.payload_hash,
               outbox.message_retention_version,
               outbox.message_retention_generation,
               outbox.lease_owner,
               outbox.attempt_count
        from outbox_operations outbox
        where outbox.state = 'reconciling_message'
            and (outbox.next_attempt_at <= :now or outbox.lease_expires_at <= :now)
        order by updated_at asc
        limit :limit
        """,
    )
    /**
     * Same rows and order as dueReconciliations, but only the columns of the reconciliation
     * candidate, including lease_owner and attempt_count.
     */
    suspend fun dueMessageReconciliations(
        now: Long,
        limit: Int = 20,
    ): List<OutboxReconciliationCandidateEntity>

    @Query(
        """
        update outbox_operations
        set state = 'reconciling_message',
            attempt_count = attempt_count + 1,
            lease_owner = :leaseOwner,
            lease_expires_at = :leaseExpiresAt,
            last_error_code = null,
            next_attempt_at = :leaseExpiresAt,
            updated_at = :updatedAt
        where operation_id = :operationId
            and state = 'sending'
            and lease_owner = :leaseOwner
            and lease_expires_at > :updatedAt
        """,
    )
    /**
     * Succeeds only for a sending row held by leaseOwner whose lease is still live at updatedAt.
     * The check is strict, so lease_expires_at 1000 with updatedAt 1000 fails. It raises
     * attempt_count and sets next_attempt_at to the new expiry, so the due queries pick the row up
     * again once that lease ends.
     */
    suspend fun beginReconciliation(
        operationId: String,
        leaseOwner: String,
        leaseExpiresAt: Long,
        updatedAt: Long,
    ): Int

    @Query(
        """
        update outbox_operations
        set state = 'retryable_failed',
            lease_owner = null,
            lease_expires_at = null,
            last_error_code = :errorCode,
            next_attempt_at = :nextAttemptAt,
            updated_at = :updatedAt
        where operation_id = :operationId
            and state = 'reconciling_message'
            and lease_owner = :leaseOwner
        """,
    )
    /**
     * Requires the caller to still own the lease but, unlike beginReconciliation, does not check
     * expiry. It clears the lease and leaves attempt_count unchanged.
     */
    suspend fun retryReconciliation(
        operationId: String,
        leaseOwner: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        update outbox_operations
        set state = 'reconciling_message',
            lease_owner = null,
            lease_expires_at = null,
            last_error_code = :errorCode,
            next_attempt_at = :nextAttemptAt,
            updated_at = :updatedAt
        where operation_id = :operationId and state = 'sending'
        """,
    )
    /**
     * Matches any sending row whatever its lease owner or expiry. It clears the lease and does not
     * change attempt_count.
     */
    suspend fun recordAmbiguousResult(
        operationId: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Int

    @Query(
        """
        update outbox_operations
        set state = 'reconciling_message',
            lease_owner = null,
            lease_expires_at = null,
            last_error_code = :errorCode,
            next_attempt_at = :nextAttemptAt,
            updated_at = :nextAttemptAt
        where state = 'sending' and lease_expires_at <= :now
        """,
    )
    /**
     * Bulk sweep that moves every sending row whose lease ended at or before now to
     * reconciling_message, with updated_at set to nextAttemptAt rather than now. Rows with a null
     * lease_expires_at are skipped.
     */
    suspend fun recoverExpiredSendingAsUnknown(
        now: Long,
        nextAttemptAt: Long,
        errorCode: String = "send_lease_expired_result_unknown",
    ): Int
}
