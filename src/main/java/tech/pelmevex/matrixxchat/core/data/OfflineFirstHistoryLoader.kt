/*
 * Loads pages of message history for one chat and thread into the local history store, and repairs
 * the gaps that v2 pages report. load records an attempt, picks the v2 or legacy path from the
 * runtime gate, and records a transport failure on the stored window if that path throws. loadV2
 * falls back to loadLegacy on HTTP 404 or a capability-unavailable code, and turns restart
 * messages or a commit conflict into a snapshot restart. Both paths build a HistoryPageCommit with
 * a request key and a response digest, commit it, then read the stored window back for the result.
 * repairGaps re-reads due gaps nearest the viewport and writes an exponential backoff onto each
 * gap whose repair fails.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.UUID
import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitMode
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit
import tech.pelmevex.matrixxchat.core.database.history.HistorySyncStateException
import tech.pelmevex.matrixxchat.core.database.history.RemoteHistoryGap
import tech.pelmevex.matrixxchat.core.database.history.RemoteMessagePatch
import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.HistoryGapReason
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.HistoryMissingTarget
import tech.pelmevex.matrixxchat.core.model.MissingTargetReason
import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider
import tech.pelmevex.matrixxchat.core.network.HISTORY_CONTRACT_VERSION
import tech.pelmevex.matrixxchat.core.network.HistoryGapDto
import tech.pelmevex.matrixxchat.core.network.HistoryVNextData
import tech.pelmevex.matrixxchat.core.network.HistoryVNextRequest
import tech.pelmevex.matrixxchat.core.network.ImApi
import tech.pelmevex.matrixxchat.core.network.MessageDto
import tech.pelmevex.matrixxchat.core.network.MissingTargetReasonDto
import tech.pelmevex.matrixxchat.core.network.ServerClock
import tech.pelmevex.matrixxchat.core.network.SyncContractViolationException
import tech.pelmevex.matrixxchat.core.network.SyncVNextApi
import tech.pelmevex.matrixxchat.core.network.SyncVNextContract
import tech.pelmevex.matrixxchat.core.network.httpStatusCodeOrNull

/**
 * Feeds fields into a fresh HistoryDigestMaterial through block and returns its digest. It is used
 * for both the request keys and the response digests below.
 */
private inline fun canonicalDigest(block: HistoryDigestMaterial.() -> Unit): String =
    HistoryDigestMaterial().also(block).digest()

/**
 * Loads message history into Room: the signed history v2 contract while the sync gate is enabled,
 * the legacy index read otherwise (or when the server lacks v2). Each page is committed with its
 * window and gaps in one HistoryDao transaction; the caller observes the result through Room.
 */
class OfflineFirstHistoryLoader(
    private val localStore: HistorySyncLocalStore,
    private val api: ImApi,
    private val syncVNextApi: SyncVNextApi,
    private val accessTokenProvider: AccessTokenProvider,
    private val runtimeGate: ConversationSyncRuntimeGate,
    private val serverClock: ServerClock,
    private val nowMillis: () -> Long = HistoryClock,
) {
    // The preconditions throw before anything is written. For example, a limit of 0 or a chatId of
    // 0 leaves no attempt record behind.
    suspend fun load(request: HistoryLoadRequest): HistoryLoadResult {
        val intent = request.intent
        require(request.limit in 1..MAX_HISTORY_LIMIT) { "History page limit must be between 1 and 200" }
        require(intent.chatId > 0L) { "History chat id must be positive" }
        if (accessTokenProvider.accessToken().isNullOrBlank()) return HistoryLoadResult.SkippedUnauthenticated
        // The attempt is recorded before either path runs, so a load that later throws still
        // leaves an attempt on the window.
        localStore.recordAttempt(intent.chatId, intent.threadScope, STREAM_KIND, positiveNow())
        // Results such as Rejected are returned rather than thrown and record their own failures.
        // The catch below only sees errors the paths throw.
        return try {
            if (runtimeGate.state() == ConversationSyncCapabilityState.ENABLED) {
                loadV2(request)
            } else {
                loadLegacy(request)
            }
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so without this earlier catch a
            // cancelled coroutine would be recorded as a transport failure.
            throw error
        } catch (error: Exception) {
            // The failure is noted on the window before it reaches the caller.
            localStore.recordFailure(intent.chatId, intent.threadScope, STREAM_KIND, positiveNow(), "history_transport_failure")
            throw error
        }
    }

    suspend fun repairGaps(
        chatId: Long,
        threadScope: String,
        viewportChatIdx: Long?,
        maximumRepairs: Int,
    ): HistoryGapRepairResult {
        // maximumRepairs must be between 1 and MAX_GAP_REPAIRS (20), and the chat id must be
        // positive.
        require(chatId > 0L) { "History chat id must be positive" }
        require(maximumRepairs in 1..MAX_GAP_REPAIRS) { "Gap repairs per pass must be between 1 and $MAX_GAP_REPAIRS" }
        if (accessTokenProvider.accessToken().isNullOrBlank()) return HistoryGapRepairResult.SkippedUnauthenticated
        // Gaps are only known from v2 pages, so without v2 there is nothing to repair them with.
        if (runtimeGate.state() != ConversationSyncCapabilityState.ENABLED) {
            return HistoryGapRepairResult.CapabilityUnavailable
        }
        // Gaps nearest the viewport are repaired first; ties and a missing viewport go oldest first.
        val nearest = compareBy<SyncGapEntity> { gap ->
            viewportChatIdx?.let { idx ->
                when {
                    // Worked distances for the gap 100..150: viewport 90 gives 10, viewport 170
                    // gives 20, and viewport 120 falls inside the gap and gives 0.
                    idx < gap.startIdx -> gap.startIdx - idx
                    idx > gap.endIdx -> idx - gap.endIdx
                    else -> 0L
                }
            } ?: 0L
        }
        // At most MAX_DUE_GAPS (100) gaps are fetched. They are sorted by distance, then by
        // startIdx, and only the first maximumRepairs are kept, so gaps beyond the fetched 100
        // wait for a later pass.
        val due = localStore.dueGaps(chatId, threadScope, STREAM_KIND, positiveNow(), MAX_DUE_GAPS)
            .sortedWith(ThenByStartIdxComparator(nearest))
            .take(maximumRepairs)
        // Repairs run one after another. repairGap turns every non-cancellation error into a
        // backoff record, so one failing gap does not stop the rest.
        due.forEach { gap -> repairGap(gap) }
        return HistoryGapRepairResult.Completed(
            attempted = due.size,
            remainingDue = localStore.dueGaps(chatId, threadScope, STREAM_KIND, positiveNow(), MAX_DUE_GAPS).size,
        )
    }

    private suspend fun loadV2(request: HistoryLoadRequest): HistoryLoadResult {
        val intent = request.intent
        // A window stored under another contract version is dropped, so its cursors are never
        // reused. Example: if the window's oldestChatIdx is 500, Older(beforeChatIdx = 500)
        // continues from olderCursor, while Older(beforeChatIdx = 480) starts a fresh read.
        val window = localStore.window(intent.chatId, intent.threadScope, STREAM_KIND)
            ?.takeIf { it.contractVersion == HISTORY_CONTRACT_VERSION }
        // Paging on from the edge of the stored v2 window follows its cursor; any other anchor
        // starts a fresh read.
        val continuation = when (intent) {
            is HistoryLoadIntent.Older -> window?.olderCursor?.takeIf { window.oldestChatIdx == intent.beforeChatIdx }
            is HistoryLoadIntent.Newer -> window?.newerCursor?.takeIf { window.newestChatIdx == intent.afterChatIdx }
            else -> null
        }
        // continuationCursor is null for a fresh read.
        val httpRequest = SyncVNextContract.historyRequest(intent, request.limit, continuationCursor = continuation)
        val envelope = try {
            syncVNextApi.messageHistoryV2(httpRequest)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A 404 means the server has no v2 endpoint, so the same request is served by the
            // legacy read. Any other exception propagates to load, which records it.
            if (error.httpStatusCodeOrNull() == HTTP_NOT_FOUND) return loadLegacy(request)
            throw error
        }
        // The order matters. Restart messages reset the snapshot, capability codes fall back to
        // legacy, and any other nonzero code is recorded as history_rejected_<code>.
        if (envelope.code != 0) {
            return when {
                envelope.msg in SNAPSHOT_RESTART_ERRORS -> restart(intent, envelope.msg)
                envelope.code in CAPABILITY_UNAVAILABLE_CODES -> loadLegacy(request)
                else -> rejected(intent, envelope.code, envelope.msg)
            }
        }
        val data = envelope.data ?: return rejected(intent, -1, "missing_data")
        // The stored watermark and source revision are expected only when continuing from a
        // cursor. A fresh read accepts whatever snapshot the server reports, while a continuation
        // must match the window it extends.
        val page = try {
            SyncVNextContract.validateHistoryPage(
                request = httpRequest,
                data = data,
                expectedSnapshotHighWatermark = window?.snapshotHighWatermark.takeIf { continuation != null },
                expectedSourceRevision = window?.sourceRevision.takeIf { continuation != null },
            )
        } catch (error: SyncContractViolationException) {
            // A contract violation is recorded on the window and returned as a result, not thrown.
            localStore.recordFailure(intent.chatId, intent.threadScope, STREAM_KIND, positiveNow(), "history_contract_rejected")
            return HistoryLoadResult.ContractRejected(error.message ?: "invalid_history_page")
        }
        // One timestamp serves as committedAt and as the due time for any gap without a server
        // retry time.
        val committedAt = positiveNow()
        val commit = HistoryPageCommit(
            chatId = intent.chatId,
            threadScope = intent.threadScope,
            streamKind = STREAM_KIND,
            contractVersion = HISTORY_CONTRACT_VERSION,
            mode = intent.commitMode(),
            authoritative = true,
            requestCursor = continuation,
            requestKey = requestKey(httpRequest),
            responseDigest = responseDigest(data),
            items = page.items.map { it.asPatch() },
            olderBoundary = page.olderBoundary,
            newerBoundary = page.newerBoundary,
            olderCursor = page.olderCursor,
            newerCursor = page.newerCursor,
            snapshotHighWatermark = page.snapshotHighWatermark,
            sourceRevision = page.sourceRevision,
            gaps = page.gaps.map { it.asRemoteGap(committedAt) },
            missingTarget = page.missingTarget != null,
            committedAt = committedAt,
        )
        // Only HistorySyncStateException is turned into a restart. Any other commit error
        // propagates to load.
        try {
            localStore.commitPage(commit)
        } catch (error: HistorySyncStateException) {
            // The stored window no longer matches the server snapshot this page belongs to.
            return restart(intent, "history_snapshot_conflict")
        }
        // The server clock is fed only after a successful commit.
        serverClock.observe(data.serverTime.secondsToMillis())
        // The page's items are already committed at this point, but the caller gets MissingTarget
        // instead of Stored. nearestLocalId is looked up after the commit, so it can resolve to a
        // row this page just stored.
        page.missingTarget?.let { missing ->
            return HistoryLoadResult.MissingTarget(
                target = HistoryMissingTarget(
                    reason = missing.reason.asModel(),
                    nearestChatIdx = missing.nearestChatIdx,
                    nearestLocalId = missing.nearestChatIdx?.let { localStore.localIdForChatIdx(intent.chatId, it) },
                ),
                targetGeneration = request.targetGeneration,
            )
        }
        // The window is read back after the commit, so the result reflects the merged stored state
        // rather than this page alone. focusLocalId is non-null only for around intents that match
        // an item in the page.
        return HistoryLoadResult.Stored(
            insertedCount = page.items.size,
            serverBoundaryKnown = true,
            source = HistoryPageSource.V2,
            window = localStore.window(intent.chatId, intent.threadScope, STREAM_KIND)?.asExternalModel(),
            focusLocalId = focusChatIdx(intent, page.items)?.let { localStore.localIdForChatIdx(intent.chatId, it) },
            targetGeneration = request.targetGeneration,
            gapCount = page.gaps.size,
        )
    }

    /**
     * The legacy read only knows an index and a direction, so around intents need v2. Its pages
     * add messages without claiming boundaries or cursors.
     */
    private suspend fun loadLegacy(request: HistoryLoadRequest): HistoryLoadResult {
        // Worked mapping: Latest gives anchor 0 and forward 0, Older(beforeChatIdx = 500) gives
        // 500 and 0, and Newer(afterChatIdx = 500) gives 500 and 1.
        val intent = request.intent
        val (anchor, forward) = when (intent) {
            is HistoryLoadIntent.Latest -> 0L to 0
            is HistoryLoadIntent.Older -> intent.beforeChatIdx to 0
            is HistoryLoadIntent.Newer -> intent.afterChatIdx to 1
            else -> return HistoryLoadResult.ContractUpgradeRequired(intent)
        }
        // Exceptions from this call propagate. When reached from load, they are recorded as a
        // transport failure there.
        val envelope = api.messageHistory(
            chatId = intent.chatId,
            chatIdx = anchor,
            count = request.limit,
            forward = forward,
        )
        if (envelope.code != 0) return rejected(intent, envelope.code, envelope.msg)
        // This drops items from other chats, items with a non-positive index, id or send time, and
        // items from other threads when a thread scope is set (an empty scope keeps every thread).
        // The stable sort followed by distinctBy keeps the first item received for each duplicate
        // chatIdx.
        val messages = (envelope.data ?: return rejected(intent, -1, "missing_data"))
            .filter { item ->
                item.chatId == intent.chatId &&
                    item.chatIdx > 0L &&
                    item.messageId > 0L &&
                    item.sendTime > 0L &&
                    (intent.threadScope.isEmpty() || item.threadId.toString() == intent.threadScope)
            }
            .sortedWith(ChatIdxComparator())
            .distinctBy { it.chatIdx }
        val committedAt = positiveNow()
        // Legacy pages are non-authoritative, with UNKNOWN boundaries and no cursors. loadV2
        // reuses cursors only from a window whose contractVersion equals HISTORY_CONTRACT_VERSION,
        // not this one.
        localStore.commitPage(
            HistoryPageCommit(
                chatId = intent.chatId,
                threadScope = intent.threadScope,
                streamKind = STREAM_KIND,
                contractVersion = LEGACY_CONTRACT_VERSION,
                mode = intent.commitMode(),
                authoritative = false,
                requestKey = canonicalDigest {
                    field(intent.chatId)
                    field(anchor)
                    field(forward)
                    field(request.limit)
                    // A random UUID makes every legacy request key unique, even for an identical
                    // anchor and limit.
                    field(UUID.randomUUID())
                },
                responseDigest = canonicalDigest { messages.forEach(::message) },
                items = messages.map { it.asPatch() },
                olderBoundary = BoundaryState.UNKNOWN,
                newerBoundary = BoundaryState.UNKNOWN,
                committedAt = committedAt,
            ),
        )
        // insertedCount is the size of the filtered, de-duplicated list, not the raw response
        // size.
        return HistoryLoadResult.Stored(
            insertedCount = messages.size,
            window = localStore.window(intent.chatId, intent.threadScope, STREAM_KIND)?.asExternalModel(),
            targetGeneration = request.targetGeneration,
        )
    }

    /**
     * Re-reads the newest messages below the gap's upper edge. A failed attempt is written back
     * on the gap with a doubled delay, so one bad range cannot block the others.
     */
    private suspend fun repairGap(gap: SyncGapEntity) {
        // Worked sizes: gap 100..150 gives size 51, a limit of 51 and beforeChatIdx 151. Gap
        // 1..500 gives size 500, capped to a limit of 200.
        val size = gap.endIdx - gap.startIdx + 1
        val limit = minOf(size, MAX_HISTORY_LIMIT.toLong()).toInt()
        val intent = HistoryLoadIntent.Older(gap.chatId, beforeChatIdx = gap.endIdx + 1, threadScope = gap.threadScope)
        // failure is null when the page was committed. Otherwise it holds the error text written
        // onto the gap.
        val failure = try {
            val httpRequest = SyncVNextContract.historyRequest(intent, limit)
            val envelope = syncVNextApi.messageHistoryV2(httpRequest)
            val data = envelope.data
            // Restart messages get no special handling here. They are recorded like any other
            // code, for example as history_gap_rejected_7 when the code is 7.
            if (envelope.code != 0 || data == null) {
                "history_gap_rejected_${envelope.code}"
            } else {
                val page = SyncVNextContract.validateHistoryPage(httpRequest, data)
                // Items outside the gap are discarded, so the repair commit only fills the range
                // it was asked for.
                val items = page.items.filter { it.chatIdx in gap.startIdx..gap.endIdx }
                // A gap wider than one page is only closed down to the oldest message read.
                val resolvedStart = if (size <= limit || items.isEmpty()) gap.startIdx else items.first().chatIdx
                val committedAt = positiveNow()
                localStore.commitPage(
                    HistoryPageCommit(
                        chatId = gap.chatId,
                        threadScope = gap.threadScope,
                        streamKind = gap.streamKind,
                        contractVersion = HISTORY_CONTRACT_VERSION,
                        mode = HistoryCommitMode.OLDER,
                        authoritative = true,
                        requestKey = requestKey(httpRequest),
                        responseDigest = responseDigest(data),
                        items = items.map { it.asPatch() },
                        olderBoundary = page.olderBoundary,
                        newerBoundary = page.newerBoundary,
                        olderCursor = page.olderCursor,
                        newerCursor = page.newerCursor,
                        snapshotHighWatermark = page.snapshotHighWatermark,
                        sourceRevision = page.sourceRevision,
                        gaps = page.gaps
                            .filter { it.startChatIdx >= resolvedStart && it.endChatIdx <= gap.endIdx }
                            .map { it.asRemoteGap(committedAt) },
                        resolvedGapStart = resolvedStart,
                        resolvedGapEnd = gap.endIdx,
                        committedAt = committedAt,
                    ),
                )
                null
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown. Contract violations and every other exception, including
            // errors from the store, become failure strings instead of escaping repairGaps.
            throw error
        } catch (error: SyncContractViolationException) {
            "history_gap_contract_rejected"
        } catch (error: Exception) {
            "history_gap_transport_failure"
        }
        if (failure != null) {
            // The attempt count stops at Int.MAX_VALUE instead of overflowing.
            val attempts = if (gap.attemptCount == Int.MAX_VALUE) Int.MAX_VALUE else gap.attemptCount + 1
            // The delay is 5,000 ms shifted left by (attempts - 1), capped at 10. Attempt 1 waits
            // 5 s, attempt 2 waits 10 s, attempt 3 waits 20 s, and attempt 11 onward waits
            // 5,120,000 ms.
            val delay = GAP_RETRY_BASE_MILLIS shl minOf(attempts - 1, GAP_RETRY_MAX_SHIFT)
            localStore.upsertGap(
                gap.copy(attemptCount = attempts, nextAttemptAt = positiveNow() + delay, lastError = failure),
            )
        }
    }

    private suspend fun restart(intent: HistoryLoadIntent, reason: String): HistoryLoadResult {
        // The stored snapshot for this chat and thread is reset with the reason, and the caller is
        // told to restart.
        localStore.restartSnapshot(intent.chatId, intent.threadScope, STREAM_KIND, positiveNow(), reason)
        return HistoryLoadResult.SnapshotRestartRequired(reason)
    }

    private suspend fun rejected(intent: HistoryLoadIntent, code: Int, message: String): HistoryLoadResult {
        // The server code is embedded in the recorded failure, while the caller gets the server's
        // code and message unchanged.
        localStore.recordFailure(intent.chatId, intent.threadScope, STREAM_KIND, positiveNow(), "history_rejected_$code")
        return HistoryLoadResult.Rejected(code, message)
    }

    /** The message an around load should bring into view. */
    private fun focusChatIdx(intent: HistoryLoadIntent, items: List<MessageDto>): Long? = when (intent) {
        is HistoryLoadIntent.AroundMessage -> items.firstOrNull { item ->
            (intent.chatIdx != null && item.chatIdx == intent.chatIdx) ||
                (intent.messageId != null && item.messageId == intent.messageId)
        }?.chatIdx
        is HistoryLoadIntent.AroundUnread -> items.firstOrNull { it.chatIdx > intent.readChatIdx }?.chatIdx
        is HistoryLoadIntent.AroundDate -> items.firstOrNull { it.sendTime >= intent.serverTime }?.chatIdx
        else -> null
    }

    // Each load is its own request, so a later reload of the same page is never taken for a replay.
    private fun requestKey(request: HistoryVNextRequest): String = canonicalDigest {
        field(request.contractVersion)
        field(request.chatId)
        field(request.threadScope)
        field(request.intent.name)
        field(request.limit)
        field(request.cursor)
        field(request.anchor?.chatIdxExclusive)
        field(UUID.randomUUID())
    }

    // Fields are fed in a fixed order: page metadata, then each gap, then the missing target, then
    // the items. Reordering any of them changes the digest for an identical response.
    private fun responseDigest(data: HistoryVNextData): String = canonicalDigest {
        field(data.contractVersion)
        field(data.serverTime)
        field(data.page.olderCursor)
        field(data.page.newerCursor)
        field(data.page.hasOlder)
        field(data.page.hasNewer)
        field(data.page.snapshotHighWatermark)
        field(data.page.sourceRevision)
        data.page.gaps.forEach { gap ->
            field(gap.startChatIdx)
            field(gap.endChatIdx)
            field(gap.reason.name)
            field(gap.retryAfter)
        }
        field(data.page.missingTarget?.reason?.name)
        field(data.page.missingTarget?.nearestChatIdx)
        data.items.forEach(::message)
    }

    // The when is exhaustive over the intents, and all three around intents commit in AROUND mode.
    private fun HistoryLoadIntent.commitMode(): HistoryCommitMode = when (this) {
        is HistoryLoadIntent.Latest -> HistoryCommitMode.LATEST
        is HistoryLoadIntent.Older -> HistoryCommitMode.OLDER
        is HistoryLoadIntent.Newer -> HistoryCommitMode.NEWER
        is HistoryLoadIntent.AroundUnread,
        is HistoryLoadIntent.AroundMessage,
        is HistoryLoadIntent.AroundDate -> HistoryCommitMode.AROUND
    }

    /** A gap the server reported; one without a retry time is due at once. */
    private fun HistoryGapDto.asRemoteGap(committedAt: Long) = RemoteHistoryGap(
        startChatIdx = startChatIdx,
        endChatIdx = endChatIdx,
        reason = HistoryGapReason.valueOf(reason.name),
        nextAttemptAt = retryAfter?.secondsToMillis() ?: committedAt,
    )

    // localId depends only on chat id and chatIdx, so the same message read by v2 and by the
    // legacy path gets the same id. typ 1 becomes "text" and any other value becomes "wire:<typ>".
    // threadId 0 maps to the empty scope.
    private fun MessageDto.asPatch(): RemoteMessagePatch = RemoteMessagePatch(
        localId = "remote:$chatId:$chatIdx",
        messageId = messageId,
        cmid = cmid,
        chatId = chatId,
        chatIdx = chatIdx,
        senderId = senderId,
        type = if (typ == 1) "text" else "wire:$typ",
        text = content,
        payloadDigest = content.sha256(),
        serverTime = sendTime.secondsToMillis(),
        threadScope = if (threadId == 0L) "" else threadId.toString(),
    )

    // NOT_FOUND is folded into PERMANENTLY_UNAVAILABLE, while every other reason maps one to one.
    private fun MissingTargetReasonDto.asModel(): MissingTargetReason = when (this) {
        MissingTargetReasonDto.DELETED -> MissingTargetReason.DELETED
        MissingTargetReasonDto.EXPIRED -> MissingTargetReason.EXPIRED
        MissingTargetReasonDto.PERMISSION_DENIED -> MissingTargetReason.PERMISSION_DENIED
        MissingTargetReasonDto.PERMANENTLY_UNAVAILABLE,
        MissingTargetReasonDto.NOT_FOUND -> MissingTargetReason.PERMANENTLY_UNAVAILABLE
    }

    // The clock must return a value between 1 and Long.MAX_VALUE - 1. A clock returning 0, a
    // negative value or Long.MAX_VALUE makes every caller throw IllegalStateException.
    private fun positiveNow(): Long = nowMillis().also {
        check(it in 1..<Long.MAX_VALUE) { "History clock must return a positive finite value" }
    }

    // Server times arrive in Unix seconds; multiplyExact refuses to wrap.
    private fun Long.secondsToMillis(): Long = Math.multiplyExact(this, MILLIS_PER_SECOND)

    private companion object {
        const val STREAM_KIND = "message"
        const val LEGACY_CONTRACT_VERSION = "legacy"
        // This caps both load page sizes and the per-gap repair page in repairGap.
        const val MAX_HISTORY_LIMIT = 200
        const val MAX_GAP_REPAIRS = 20
        // The most gaps read from the store in one query, both for choosing repairs and for
        // counting what remains.
        const val MAX_DUE_GAPS = 100
        const val HTTP_NOT_FOUND = 404
        const val MILLIS_PER_SECOND = 1_000L
        const val GAP_RETRY_BASE_MILLIS = 5_000L
        // Caps the backoff exponent at 10, which holds the retry delay at 5,000 ms times 1,024.
        const val GAP_RETRY_MAX_SHIFT = 10
        val SNAPSHOT_RESTART_ERRORS = setOf("cursor_expired", "snapshot_expired")
    }
}
