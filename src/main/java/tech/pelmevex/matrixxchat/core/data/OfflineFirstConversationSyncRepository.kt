/*
 * Pulls the conversation list for one scope from the server in two phases and commits each page to
 * the local sync store. The first phase is a paged snapshot that starts from a null cursor and
 * resumes from the stored cursor while the stored phase is SNAPSHOT_IN_PROGRESS. The second phase
 * reads change pages from the stored change cursor, but only once the stored phase is COMPLETE.
 * Both entry points hold one mutex and follow the same steps: read the stored state, call the API,
 * turn restart errors into a reset of the local state, validate the page against the sync
 * contract, then commit it along with a digest of the response. Until a snapshot has completed,
 * change pages can only answer SnapshotRequired.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangeMutation
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangesCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSnapshotCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncStateException
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncTombstoneReason
import tech.pelmevex.matrixxchat.core.database.sync.RemoteConversationPatch
import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.ChatChangeDto
import tech.pelmevex.matrixxchat.core.network.ChatChangesData
import tech.pelmevex.matrixxchat.core.network.ChatChangesRequest
import tech.pelmevex.matrixxchat.core.network.ChatDto
import tech.pelmevex.matrixxchat.core.network.ChatListFilterDto
import tech.pelmevex.matrixxchat.core.network.ChatSnapshotData
import tech.pelmevex.matrixxchat.core.network.ChatSnapshotRequest
import tech.pelmevex.matrixxchat.core.network.ChatTombstoneReasonDto
import tech.pelmevex.matrixxchat.core.network.ServerClock
import tech.pelmevex.matrixxchat.core.network.SyncContractViolationException
import tech.pelmevex.matrixxchat.core.network.SyncVNextApi
import tech.pelmevex.matrixxchat.core.network.SyncVNextContract
import tech.pelmevex.matrixxchat.core.network.isHiddenAtCurrentBoundary

private inline fun canonicalDigest(block: CanonicalDigestMaterial.() -> Unit): String =
    CanonicalDigestMaterial().also(block).digest()

/**
 * nowMillis stamps committedAt on every commit and can be replaced for deterministic timestamps.
 */
class OfflineFirstConversationSyncRepository(
    private val localStore: ConversationSyncLocalStore,
    private val api: SyncVNextApi,
    private val accessTokenProvider: AccessTokenProvider,
    private val serverClock: ServerClock,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) : ConversationSyncRepository {
    // Kotlin's Mutex is not reentrant, so code running inside withLock must never call the other
    // sync method on this instance.
    private val syncMutex = Mutex()

    // The returns inside withLock leave the whole function, because withLock is inline, and the
    // lock is still released on the way out. Every early result writes nothing, except the restart
    // case.
    override suspend fun syncSnapshotPage(scope: ConversationSyncScope, limit: Int): ConversationSyncResult = syncMutex.withLock {
        // An out-of-range limit, such as 0 or 201, throws IllegalArgumentException before any
        // state is read or any request is sent.
        require(limit in 1..MAX_CHAT_SYNC_LIMIT) { "Chat snapshot limit must be between 1 and $MAX_CHAT_SYNC_LIMIT" }
        if (accessTokenProvider.accessToken().isNullOrBlank()) {
            return ConversationSyncResult.SkippedUnauthenticated
        }

        val existing = localStore.state(scope.storageKey)
        // Worked cases: with no stored state or the COMPLETE phase, a fresh snapshot starts from a
        // null cursor, so calling this after completion re-reads the whole list.
        // SNAPSHOT_IN_PROGRESS continues from the stored nextSnapshotCursor and throws if that
        // cursor is absent. Any other phase string throws instead of being guessed at.
        val snapshotCursor = when (existing?.phase) {
            null, "COMPLETE" -> null
            "SNAPSHOT_IN_PROGRESS" -> existing.nextSnapshotCursor
                ?: throw ChatSyncStateException("Snapshot continuation cursor is missing")
            else -> throw ChatSyncStateException("Unknown chat sync phase: ${existing.phase}")
        }
        val request = ChatSnapshotRequest(
            limit = limit,
            cursor = snapshotCursor,
            filter = ChatListFilterDto(includeArchived = scope.includeArchived, workspaceId = scope.workspaceId)
        )
        val envelope = api.chatListV3(request)
        // Restart errors also carry a nonzero code, so this check has to come before
        // successDataOrResult. Otherwise an expired cursor would surface as a plain Rejected and
        // the stale cursor would be retried. After the reset, the next call starts a new snapshot.
        if (envelope.requiresSnapshotRestart()) {
            localStore.restartFromSnapshot(scope.storageKey)
            return ConversationSyncResult.SnapshotRequired
        }
        // A non-null value here is a failure result and is returned as it is. A null value means
        // the code was 0 and data is present, so the requireNotNull below cannot fail.
        envelope.successDataOrResult()?.let { return it }
        val response = requireNotNull(envelope.data)
        val validated = try {
            SyncVNextContract.validateChatSnapshot(request, response)
        } catch (error: SyncContractViolationException) {
            return ConversationSyncResult.ContractRejected(error.message ?: "invalid_chat_snapshot")
        }
        // A continuation page must carry the same snapshotRevision as the pages already stored, or
        // the list would mix two snapshots. The first page, with a null cursor, accepts any
        // revision. Because nothing is written on this path, the stored cursor and revision are
        // left as they were.
        if (snapshotCursor != null && existing?.snapshotRevision != validated.snapshotRevision) {
            return ConversationSyncResult.ContractRejected("snapshot_revision_changed")
        }

        // The cursor this page answered, the next snapshot cursor, the change cursor, the server
        // time in milliseconds and the mapped items all go to the store in one commit object. The
        // result carries whatever outcome the store reports.
        val pageOutcome = localStore.commitSnapshotPage(
            ChatSnapshotCommit(
                scopeKey = scope.storageKey,
                contractVersion = response.contractVersion,
                includeArchived = scope.includeArchived,
                workspaceId = scope.workspaceId,
                requestCursor = snapshotCursor,
                responseDigest = snapshotDigest(response),
                snapshotRevision = validated.snapshotRevision,
                nextSnapshotCursor = validated.nextCursor,
                changeCursor = validated.changeCursor,
                serverTime = response.serverTime.secondsToMillis(),
                committedAt = nowMillis(),
                items = validated.items.map { it.asRemotePatch() }
            )
        )
        // The server clock is fed only after the commit returns, so a page that fails validation
        // or commit never moves it.
        serverClock.observe(response.serverTime.secondsToMillis())
        return ConversationSyncResult.SnapshotCommitted(
            itemCount = validated.items.size,
            hasMore = validated.hasMore,
            commitOutcome = pageOutcome
        )
    }

    // This applies one page of changes on top of a completed snapshot. It goes through the same
    // token check, restart handling, validation and commit steps as syncSnapshotPage.
    override suspend fun syncChangesPage(scope: ConversationSyncScope, limit: Int): ConversationSyncResult = syncMutex.withLock {
        require(limit in 1..MAX_CHAT_SYNC_LIMIT) { "Chat changes limit must be between 1 and $MAX_CHAT_SYNC_LIMIT" }
        if (accessTokenProvider.accessToken().isNullOrBlank()) {
            return ConversationSyncResult.SkippedUnauthenticated
        }

        val existing = localStore.state(scope.storageKey)
        val cursor = existing?.changeCursor
        // Change pages need a finished snapshot and a non-blank change cursor. In any other state
        // the caller is told to run snapshot pages first, and no request is made.
        if (existing?.phase != "COMPLETE" || cursor.isNullOrBlank()) {
            return ConversationSyncResult.SnapshotRequired
        }

        val request = ChatChangesRequest(cursor = cursor, limit = limit)
        val envelope = api.chatChangesV1(request)
        if (envelope.requiresSnapshotRestart()) {
            localStore.restartFromSnapshot(scope.storageKey)
            return ConversationSyncResult.SnapshotRequired
        }
        envelope.successDataOrResult()?.let { return it }
        val response = requireNotNull(envelope.data)
        val validated = try {
            SyncVNextContract.validateChatChanges(request, response)
        } catch (error: SyncContractViolationException) {
            return ConversationSyncResult.ContractRejected(error.message ?: "invalid_chat_changes")
        }

        // Unlike a snapshot commit, this one carries hasMore and the watermark from the validated
        // page, along with the next change cursor.
        val pageOutcome = localStore.commitChangesPage(
            ChatChangesCommit(
                scopeKey = scope.storageKey,
                requestCursor = request.cursor,
                responseDigest = changesDigest(response),
                nextChangeCursor = validated.nextCursor,
                hasMore = validated.hasMore,
                watermark = validated.watermark,
                serverTime = response.serverTime.secondsToMillis(),
                committedAt = nowMillis(),
                changes = validated.changes.map { it.asMutation() }
            )
        )
        serverClock.observe(response.serverTime.secondsToMillis())
        return ConversationSyncResult.ChangesCommitted(
            changeCount = validated.changes.size,
            hasMore = validated.hasMore,
            commitOutcome = pageOutcome
        )
    }

    // This maps the envelope to an early result. A nonzero code becomes Rejected with the server's
    // code and msg. Code 0 with null data becomes Rejected(-1, "missing_data"). Null means the
    // caller may go on.
    private fun <T> ApiEnvelope<T>.successDataOrResult(): ConversationSyncResult? = when {
        code != 0 -> ConversationSyncResult.Rejected(code, msg)
        data == null -> ConversationSyncResult.Rejected(-1, "missing_data")
        else -> null
    }

    // A restart is needed only when the code is nonzero and msg exactly matches one of
    // SNAPSHOT_RESTART_ERRORS.
    private fun ApiEnvelope<*>.requiresSnapshotRestart(): Boolean {
        return code != 0 && msg in SNAPSHOT_RESTART_ERRORS
    }

    // lastTime is converted from seconds to milliseconds and can throw ArithmeticException on
    // overflow. Any nonzero mute counts as muted. A chat with a null revision throws
    // IllegalArgumentException, which leaves the sync call as an exception rather than a
    // ContractRejected result.
    private fun ChatDto.asRemotePatch(): RemoteConversationPatch = RemoteConversationPatch(
        chatId = chatId,
        title = name,
        serverSort = sort,
        lastActivityAt = lastTime.secondsToMillis(),
        maxChatIdx = chatIdx,
        readChatIdx = readChatIdx,
        otherReadIdx = otherReadIdx,
        unreadCount = unreadCount,
        archived = isHiddenAtCurrentBoundary(),
        muted = mute != 0,
        revision = requireNotNull(revision)
    )

    // upsert and tombstoneReason are filled independently, each only when the change carries a
    // chat or a tombstone.
    private fun ChatChangeDto.asMutation(): ChatChangeMutation = ChatChangeMutation(
        sequence = sequence,
        chatId = chatId,
        revision = revision,
        upsert = chat?.asRemotePatch(),
        tombstoneReason = tombstone?.reason?.asDatabaseReason()
    )

    // The when is exhaustive, so adding a tombstone reason to the DTO enum will not compile until
    // it is mapped here.
    private fun ChatTombstoneReasonDto.asDatabaseReason(): ChatSyncTombstoneReason = when (this) {
        ChatTombstoneReasonDto.USER_HIDDEN -> ChatSyncTombstoneReason.USER_HIDDEN
        ChatTombstoneReasonDto.ACCESS_REVOKED -> ChatSyncTombstoneReason.ACCESS_REVOKED
        ChatTombstoneReasonDto.GROUP_EXPIRED -> ChatSyncTombstoneReason.GROUP_EXPIRED
        ChatTombstoneReasonDto.DELETED -> ChatSyncTombstoneReason.DELETED
        ChatTombstoneReasonDto.FILTER_MISMATCH -> ChatSyncTombstoneReason.FILTER_MISMATCH
    }

    // Fields are fed in a fixed order, page metadata first and then each chat in response order.
    // Reordering them changes the digest for an identical response.
    private fun snapshotDigest(data: ChatSnapshotData): String = CanonicalDigestMaterial().apply {
        field(data.contractVersion)
        field(data.serverTime)
        field(data.page.snapshotRevision)
        field(data.page.nextCursor)
        field(data.page.hasMore)
        field(data.page.changeCursor)
        data.items.forEach(::chat)
    }.digest()

    // Each change adds its sequence, kind, chat id, revision, optional chat and tombstone reason
    // and time, in response order after the page metadata.
    private fun changesDigest(data: ChatChangesData): String = CanonicalDigestMaterial().apply {
        field(data.contractVersion)
        field(data.serverTime)
        field(data.page.nextCursor)
        field(data.page.hasMore)
        field(data.page.watermark)
        data.changes.forEach { change ->
            field(change.sequence)
            field(change.kind.name)
            field(change.chatId)
            field(change.revision)
            change.chat?.let(::chat)
            field(change.tombstone?.reason?.name)
            field(change.tombstone?.serverTime)
        }
    }.digest()

    // multiplyExact throws ArithmeticException rather than wrapping, for any seconds value above
    // Long.MAX_VALUE / 1000.
    private fun Long.secondsToMillis(): Long = Math.multiplyExact(this, MILLIS_PER_SECOND)

    private companion object {
        // This caps the page size for both snapshot and change requests.
        const val MAX_CHAT_SYNC_LIMIT = 200
        const val MILLIS_PER_SECOND = 1_000L
        // Server msg values that discard the local sync state and force a new snapshot.
        val SNAPSHOT_RESTART_ERRORS = setOf("cursor_expired", "snapshot_expired")
    }
}
