/*
 * Defines the Room table outbox_operations, one row per pending operation keyed by operation_id,
 * holding its payload, state, retry counters, failure classification and lease fields as plain
 * strings and numbers. The unique index on cmid means that at most one row can hold a given cmid,
 * so inserting a second row with the same cmid violates that constraint. The other single-column
 * indices cover columns used to filter rows, such as state, next_attempt_at and lease_expires_at.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Local outbox record for a pending operation, carrying retry, failure-policy
 * and lease bookkeeping.
 */
@Entity(
    tableName = "outbox_operations",
    primaryKeys = ["operation_id"],
    indices = [
        Index(value = ["cmid"], unique = true),
        Index(value = ["message_local_id"]),
        Index(value = ["chat_id"]),
        Index(value = ["state"]),
        Index(value = ["failure_class"]),
        Index(value = ["operation_kind"]),
        Index(value = ["route_kind"]),
        Index(value = ["thread_scope"]),
        Index(value = ["security_epoch"]),
        Index(value = ["next_attempt_at"]),
        Index(value = ["lease_expires_at"]),
    ],
)
/**
 * Callers must supply operationId, cmid, messageLocalId, chatId, operationKind, payload, state and
 * both timestamps. Every other field defaults to a fresh row: zero attempts, nextAttemptAt 0,
 * failureClass NONE, policy version 1, route STANDARD and no lease owner or expiry.
 */
data class OutboxOperationEntity(
    @ColumnInfo(name = "operation_id")
    val operationId: String,
    @ColumnInfo(name = "cmid") val cmid: String,
    @ColumnInfo(name = "message_local_id") val messageLocalId: String,
    @ColumnInfo(name = "chat_id") val chatId: Long,
    @ColumnInfo(name = "operation_kind") val operationKind: String,
    val payload: String,
    val state: String,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAt: Long = 0L,
    @ColumnInfo(name = "last_error_code") val lastErrorCode: String? = null,
    @ColumnInfo(name = "failure_class") val failureClass: String = "NONE",
    /** Version of the failure policy applied to this operation. */
    @ColumnInfo(name = "failure_policy_version") val failurePolicyVersion: Int = 1,
    @ColumnInfo(name = "security_epoch") val securityEpoch: Long? = null,
    @ColumnInfo(name = "route_kind") val routeKind: String = "STANDARD",
    @ColumnInfo(name = "thread_scope") val threadScope: String = "",
    /** Owner of the current processing lease, if any. */
    @ColumnInfo(name = "lease_owner") val leaseOwner: String? = null,
    @ColumnInfo(name = "lease_expires_at") val leaseExpiresAt: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
