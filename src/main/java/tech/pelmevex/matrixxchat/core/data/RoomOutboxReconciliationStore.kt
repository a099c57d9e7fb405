/*
 * Backs outbox reconciliation with two DAOs. OutboxDao handles recovery, listing, claiming,
 * retries and the outstanding check. MessageWriteDao handles the outcomes that also touch message
 * rows. A caller lists due candidates and claims one, which yields a lease only if the DAO updated
 * exactly one row. It then ends the attempt with retry, acknowledge, requeue or reject. Each of
 * those identifies the row by operationId together with the lease owner, so they assume a
 * successful claim. Each reports success as a boolean from the DAO.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.database.dao.OutboxDao
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxReconciliationCandidateEntity
import tech.pelmevex.matrixxchat.core.network.ValidatedMessageReceipt

class RoomOutboxReconciliationStore(
    private val outboxDao: OutboxDao,
    private val messageWriteDao: MessageWriteDao,
) : OutboxReconciliationStore {
    /**
     * Returns the DAO's count of rows it changed; zero means nothing had expired.
     */
    override suspend fun recoverExpiredSending(now: Long, nextAttemptAt: Long): Int =
        outboxDao.recoverExpiredSendingAsUnknown(
            now = now,
            nextAttemptAt = nextAttemptAt,
        )

    /**
     * Each entity row is turned into a domain candidate by asCandidate, keeping the order the
     * query returned.
     */
    override suspend fun due(now: Long, limit: Int): List<OutboxReconciliationCandidate> =
        outboxDao.dueMessageReconciliations(
            now = now,
            limit = limit,
        ).map(OutboxReconciliationCandidateEntity::asCandidate)

    override suspend fun claim(
        candidate: OutboxReconciliationCandidate,
        owner: String,
        claimedAt: Long,
        expiresAt: Long,
    ): OutboxReconciliationLease? {
        val claimed = outboxDao.beginReconciliation(
            operationId = candidate.operationId,
            leaseOwner = owner,
            leaseExpiresAt = expiresAt,
            updatedAt = claimedAt,
        )
        // Only an update count of exactly 1 is a claim. Any other count, such as 0 when no row
        // matched, gives null and no lease.
        if (claimed != 1) return null
        // The lease carries one more attempt than the candidate, for example 3 becomes 4. The
        // count saturates at Int.MAX_VALUE so the increment cannot wrap to a negative number.
        return OutboxReconciliationLease(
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
     * Succeeds only when exactly one row matched this operationId and lease owner.
     */
    override suspend fun retry(
        lease: OutboxReconciliationLease,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Boolean = outboxDao.retryReconciliation(
        operationId = lease.candidate.operationId,
        leaseOwner = lease.owner,
        nextAttemptAt = nextAttemptAt,
        errorCode = errorCode,
        updatedAt = updatedAt,
    ) == 1

    override suspend fun acknowledge(
        lease: OutboxReconciliationLease,
        receipt: ValidatedMessageReceipt,
        updatedAt: Long,
    ): Boolean {
        // The receipt must name the leased candidate's chatId and cmid. If not, check throws
        // IllegalStateException before anything is written.
        check(
            receipt.chatId == lease.candidate.chatId &&
                receipt.cmid == lease.candidate.cmid,
        ) { "Message status receipt crossed its local Outbox scope" }
        return messageWriteDao.acknowledgeReconciliation(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            leaseOwner = lease.owner,
            messageId = receipt.messageId,
            chatIdx = receipt.chatIdx,
            serverTime = receipt.serverTimeMillis,
            payloadDigest = receipt.payloadDigest,
            updatedAt = updatedAt,
        )
    }

    /**
     * Passes cmid and the lease owner alongside operationId, so the DAO can match the message row
     * as well as the outbox row.
     */
    override suspend fun requeue(lease: OutboxReconciliationLease, updatedAt: Long): Boolean =
        messageWriteDao.requeueAfterAuthoritativeNotCommitted(
            operationId = lease.candidate.operationId,
            cmid = lease.candidate.cmid,
            leaseOwner = lease.owner,
            updatedAt = updatedAt,
        )

    /**
     * The rejection code is stored as given. The result is the DAO's own boolean.
     */
    override suspend fun reject(
        lease: OutboxReconciliationLease,
        rejectionCode: String,
        updatedAt: Long,
    ): Boolean = messageWriteDao.rejectReconciliation(
        operationId = lease.candidate.operationId,
        cmid = lease.candidate.cmid,
        leaseOwner = lease.owner,
        rejectionCode = rejectionCode,
        updatedAt = updatedAt,
    )

    /**
     * Answers from the DAO alone, with no lease or time argument.
     */
    override suspend fun hasOutstanding(): Boolean = outboxDao.hasOutstandingMessageReconciliations()
}

/**
 * Maps the entity row onto a candidate; the bound fields are copied as the entity holds them.
 */
private fun OutboxReconciliationCandidateEntity.asCandidate() = OutboxReconciliationCandidate(
    operationId = operation.operationId,
    cmid = operation.cmid,
    messageLocalId = operation.messageLocalId,
    chatId = operation.chatId,
    operationKind = operation.operationKind,
    payload = operation.payload,
    routeKind = operation.routeKind,
    securityEpoch = operation.securityEpoch,
    threadScope = operation.threadScope,
    attemptCount = operation.attemptCount,
    boundPayloadDigest = boundPayloadDigest,
    boundThreadScope = boundThreadScope,
    boundIsOutgoing = boundIsOutgoing,
    boundDeliveryState = boundDeliveryState,
)
