/*
 * Bridges the outbox send worker to Room. due() reads candidates ready at a given time, and
 * claim() takes a lease on one of them. Every later outcome call (proven-not-dispatched retry,
 * ambiguous, acknowledge, reject) sends that lease's operation identity and owner back to
 * MessageWriteDao. Each outcome method returns whether the DAO reported the write as applied, and
 * a lease can only be obtained through a successful claim. asCandidate flattens the joined entity
 * into the candidate the worker sees.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.database.dao.OutboxDao
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxSendCandidateEntity
import tech.pelmevex.matrixxchat.core.network.ValidatedMessageReceipt

internal class RoomOutboxSendStore(
    private val outboxDao: OutboxDao,
    private val messageWriteDao: MessageWriteDao,
) : OutboxSendStore {
    /**
     * The limit is passed straight to the DAO, and the mapping keeps the DAO's row order.
     */
    override suspend fun due(now: Long, limit: Int): List<OutboxSendCandidate> =
        outboxDao.dueMessageSends(now, limit).map { it.asCandidate() }

    override suspend fun claim(
        candidate: OutboxSendCandidate,
        owner: String,
        claimedAt: Long,
        expiresAt: Long,
    ): OutboxSendLease? {
        // beginSend receives the candidate's full identity plus owner and expiry; a false return
        // means this caller did not obtain the lease.
        val claimed = messageWriteDao.beginSend(
            operationId = candidate.operationId,
            cmid = candidate.cmid,
            messageLocalId = candidate.messageLocalId,
            chatId = candidate.chatId,
            leaseOwner = owner,
            leaseExpiresAt = expiresAt,
            claimedAt = claimedAt,
        )
        // Returning null instead of a lease leaves the caller nothing to pass to the outcome
        // methods for a send it never claimed.
        if (!claimed) {
            return null
        }
        // The lease's attempt count is one past the stored count but saturates instead of
        // overflowing: stored 3 gives 4, and stored Int.MAX_VALUE stays Int.MAX_VALUE rather than
        // wrapping negative.
        return OutboxSendLease(
            candidate = candidate,
            owner = owner,
            claimedAt = claimedAt,
            expiresAt = expiresAt,
            attemptCount = if (candidate.attemptCount == Int.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                candidate.attemptCount + 1
            },
        )
    }

    /**
     * Used when the send is known not to have reached the server; the DAO reschedules it at
     * nextAttemptAt under the lease owner.
     */
    override suspend fun scheduleProvenNotDispatchedRetry(
        lease: OutboxSendLease,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Boolean =
        messageWriteDao.scheduleSendRetry(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            messageLocalId = lease.candidate.messageLocalId,
            chatId = lease.candidate.chatId,
            leaseOwner = lease.owner,
            nextAttemptAt = nextAttemptAt,
            errorCode = errorCode,
            updatedAt = updatedAt,
        )

    /**
     * Unlike the other outcome writes, this passes only operation id, cmid and owner, and maps the
     * DAO's row count to true only when it is exactly 1; zero or several rows both give false.
     */
    override suspend fun recordAmbiguous(
        lease: OutboxSendLease,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Boolean =
        messageWriteDao.markSendResultUnknown(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            leaseOwner = lease.owner,
            nextAttemptAt = nextAttemptAt,
            errorCode = errorCode,
            updatedAt = updatedAt,
        ) == 1

    override suspend fun acknowledge(
        lease: OutboxSendLease,
        receipt: ValidatedMessageReceipt,
        updatedAt: Long,
    ): Boolean {
        // A receipt naming a different chat or cmid than the leased candidate throws
        // IllegalStateException before any write, so server ids are never stored against another
        // local message.
        check(receipt.chatId == lease.candidate.chatId && receipt.cmid == lease.candidate.cmid) {
            "Message-send receipt crossed its local Outbox scope"
        }
        return messageWriteDao.acknowledgeSend(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            messageLocalId = lease.candidate.messageLocalId,
            chatId = lease.candidate.chatId,
            leaseOwner = lease.owner,
            messageId = receipt.messageId,
            chatIdx = receipt.chatIdx,
            serverTime = receipt.serverTimeMillis,
            payloadDigest = receipt.payloadDigest,
            updatedAt = updatedAt,
        )
    }

    /**
     * The rejection code is stored under the same identity and owner checks as the other outcome
     * writes.
     */
    override suspend fun reject(
        lease: OutboxSendLease,
        rejectionCode: String,
        updatedAt: Long,
    ): Boolean =
        messageWriteDao.rejectSend(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            messageLocalId = lease.candidate.messageLocalId,
            chatId = lease.candidate.chatId,
            leaseOwner = lease.owner,
            rejectionCode = rejectionCode,
            updatedAt = updatedAt,
        )

    /**
     * Delegates entirely to the outbox DAO and does not depend on any lease.
     */
    override suspend fun hasOutstanding(): Boolean =
        outboxDao.hasOutstandingMessageSends()
}

/**
 * Arguments are positional, so their order must match the OutboxSendCandidate constructor: ten
 * operation columns, then seven bound-message columns.
 */
private fun OutboxSendCandidateEntity.asCandidate(): OutboxSendCandidate =
    OutboxSendCandidate(
        operation.operationId,
        operation.cmid,
        operation.messageLocalId,
        operation.chatId,
        operation.operationKind,
        operation.payload,
        operation.routeKind,
        operation.securityEpoch,
        operation.threadScope,
        operation.attemptCount,
        boundSenderId,
        boundMessageType,
        boundCreatedAt,
        boundPayloadDigest,
        boundThreadScope,
        boundIsOutgoing,
        boundDeliveryState,
    )
