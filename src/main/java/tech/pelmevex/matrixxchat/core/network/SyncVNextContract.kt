/*
 * Builds outgoing history-page requests and checks each decoded history, chat-list and
 * chat-changes response against fixed rules before callers may use it. historyRequest turns a
 * HistoryLoadIntent into a HistoryVNextRequest, and validateHistoryPage later checks the response
 * against that same request, so the request's limit, anchor, target and thread scope decide what
 * the page may hold. Every failed rule goes through contract, which throws
 * SyncContractViolationException, so data either comes back wrapped in a Validated type or not at
 * all. Opaque cursors from three prefix families are checked only for shape; a chat-list
 * snapshot's change cursor must be in the family that validateChatChanges requires of its request
 * cursor.
 */
package tech.pelmevex.matrixxchat.core.network

import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

/**
 * Request construction and response guards for the sync-vNext history, chat-list and chat-changes endpoints.
 */
object SyncVNextContract {
    /**
     * Each prefix marks one cursor family, so a cursor from one endpoint is rejected if it is
     * passed to another.
     */
    private const val CHAT_LIST_CURSOR_PREFIX = "clc1_"
    private const val CHAT_CHANGES_CURSOR_PREFIX = "ccc1_"
    private const val HISTORY_CURSOR_PREFIX = "mhc1_"

    private const val MAX_CHAT_LIST_LIMIT = 200
    private const val MAX_HISTORY_LIMIT = 200
    private const val MAX_THREAD_SCOPE_LENGTH = 128
    private const val MAX_CURSOR_LENGTH = 2048
    /**
     * Characters required after the prefix, so the shortest cursor accepted is the prefix length
     * plus 16; for a five-character prefix that is 21.
     */
    private const val MIN_CURSOR_PAYLOAD_LENGTH = 16
    /**
     * Equals Long.MAX_VALUE divided by 1000 with the remainder dropped, so any accepted seconds
     * value times 1000 still fits in a Long.
     */
    private const val MAX_MILLIS_SAFE_UNIX_SECONDS = 9_223_372_036_854_775L

    /**
     * The around-window defaults split the limit in half, with any odd extra going after the
     * target; limit 7 gives before 3 and after 4. They matter only for around intents.
     */
    fun historyRequest(
        intent: HistoryLoadIntent,
        limit: Int,
        continuationCursor: String? = null,
        aroundBefore: Int = limit / 2,
        aroundAfter: Int = limit - aroundBefore,
    ): HistoryVNextRequest {
        require(limit in 1..MAX_HISTORY_LIMIT) { "History page limit must be between 1 and 200" }
        require(intent.chatId > 0L) { "History chat id must be positive" }
        require(intent.threadScope.length <= MAX_THREAD_SCOPE_LENGTH) { "Thread scope is too long" }
        // A continuation cursor replaces anchor, target and window entirely: the request returned
        // early carries only the cursor, so the checks further down never run for it.
        continuationCursor?.let { cursor ->
            require(intent is HistoryLoadIntent.Older || intent is HistoryLoadIntent.Newer) {
                "History continuation is only valid for older or newer intents"
            }
            requireOpaqueCursor(cursor, HISTORY_CURSOR_PREFIX)
            return HistoryVNextRequest(
                chatId = intent.chatId,
                threadScope = intent.threadScope,
                intent = intent.asWireIntent(),
                limit = limit,
                cursor = cursor,
            )
        }
        val wireIntent = intent.asWireIntent()
        val anchor = when (intent) {
            is HistoryLoadIntent.Older -> HistoryAnchorDto(intent.beforeChatIdx)
            is HistoryLoadIntent.Newer -> HistoryAnchorDto(intent.afterChatIdx)
            else -> null
        }
        val target = when (intent) {
            is HistoryLoadIntent.AroundUnread -> HistoryTargetDto(readChatIdx = intent.readChatIdx)
            is HistoryLoadIntent.AroundMessage -> HistoryTargetDto(chatIdx = intent.chatIdx, messageId = intent.messageId)
            is HistoryLoadIntent.AroundDate -> HistoryTargetDto(serverTime = intent.serverTime)
            else -> null
        }
        // The window is built only for the three around intents, and for those its two halves must
        // add up to the limit exactly.
        val around = if (wireIntent in AROUND_INTENTS) {
            require(
                aroundBefore >= 0 &&
                    aroundAfter >= 0 &&
                    aroundBefore.toLong() + aroundAfter.toLong() == limit.toLong(),
            ) { "Around window must exactly match the requested limit" }
            AroundWindowDto(before = aroundBefore, after = aroundAfter)
        } else {
            null
        }
        anchor?.let {
            // Checked after construction because both Older and Newer feed their index into the
            // same DTO field.
            require(it.chatIdxExclusive > 0L) { "History anchor must be positive" }
        }
        target?.let {
            // The target must carry exactly one non-null field, and that field must be in range. A
            // target with both chatIdx and messageId set counts two and is rejected, and a
            // readChatIdx of 0 is present but accepted as valid.
            require(it.presentFieldCount == 1 && it.validFieldCount == 1) {
                "Exactly one valid history target is required"
            }
        }
        return HistoryVNextRequest(
            chatId = intent.chatId,
            threadScope = intent.threadScope,
            intent = wireIntent,
            limit = limit,
            anchor = anchor,
            target = target,
            around = around,
        )
    }

    /**
     * The expected watermark and revision are optional. A caller that passes values from an
     * earlier page makes the call reject a page taken from a different snapshot.
     */
    fun validateHistoryPage(
        request: HistoryVNextRequest,
        data: HistoryVNextData,
        expectedSnapshotHighWatermark: Long? = null,
        expectedSourceRevision: String? = null,
    ): ValidatedHistoryPage {
        contract(data.contractVersion == "history-v2") { "Unexpected history contract version" }
        contract(data.serverTime in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
            "History server time must be safe positive Unix seconds"
        }
        contract(data.page.snapshotHighWatermark >= 0L) { "History snapshot watermark must not be negative" }
        contract(data.page.sourceRevision.isNotBlank()) { "History source revision is required" }
        expectedSnapshotHighWatermark?.let {
            contract(data.page.snapshotHighWatermark == it) { "History response crossed snapshot boundary" }
        }
        expectedSourceRevision?.let {
            contract(data.page.sourceRevision == it) { "Stale history response revision" }
        }
        // Duplicates are checked separately by chat index, by server message id and by client id;
        // items with no cmid are left out of the client-id check.
        contract(data.items.size <= request.limit) { "History response exceeds requested limit" }
        contract(data.items.distinctBy { it.chatIdx }.size == data.items.size) { "History response contains duplicate chat indexes" }
        contract(data.items.distinctBy { it.messageId }.size == data.items.size) { "History response contains duplicate message ids" }
        val clientIds = data.items.mapNotNull { it.cmid }
        contract(clientIds.distinct().size == clientIds.size) { "History response contains duplicate client message ids" }
        // Ascending order is checked only between neighbours, which is enough because strict
        // comparison is transitive.
        contract(data.items.zipWithNext().all { (left, right) -> left.chatIdx < right.chatIdx }) {
            "History response must be strictly ascending"
        }
        data.items.forEach { item ->
            contract(item.chatId == request.chatId) { "History response crossed chat scope" }
            contract(item.messageId > 0L && item.chatIdx > 0L) { "History message identity must be positive" }
            contract(item.chatIdx <= data.page.snapshotHighWatermark) { "History item crossed snapshot watermark" }
            contract(item.sendTime in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
                "History message server time must be safe positive Unix seconds"
            }
            contract(item.threadId >= 0L) { "History message thread id must not be negative" }
            // An empty thread scope means no thread filter. Otherwise the scope is compared with
            // the decimal text of threadId, so "42" matches thread 42 but "042" never matches
            // anything.
            if (request.threadScope.isNotEmpty()) {
                contract(item.threadId.toString() == request.threadScope) { "History response crossed thread scope" }
            }
        }
        // Anchors are exclusive: an Older request anchored at 100 accepts chat indexes up to 99,
        // and a Newer one anchored at 100 accepts indexes from 101 up.
        request.anchor?.let { anchor ->
            when (request.intent) {
                HistoryIntentDto.OLDER -> contract(data.items.all { it.chatIdx < anchor.chatIdxExclusive }) {
                    "Older history response crossed its exclusive anchor"
                }
                HistoryIntentDto.NEWER -> contract(data.items.all { it.chatIdx > anchor.chatIdxExclusive }) {
                    "Newer history response crossed its exclusive anchor"
                }
                else -> contract(false) { "History anchor is invalid for this intent" }
            }
        }
        // Boundary cursors belong to the history family, the same one historyRequest requires of a
        // continuation cursor.
        validateBoundaryCursor(data.page.hasOlder, data.page.olderCursor, HISTORY_CURSOR_PREFIX, "older")
        validateBoundaryCursor(data.page.hasNewer, data.page.newerCursor, HISTORY_CURSOR_PREFIX, "newer")
        // A missing target is allowed only for around-message and around-date requests, not
        // around-unread, and it must come with an empty page: no items, no boundaries and no gaps.
        data.page.missingTarget?.let { missing ->
            contract(request.intent in MISSING_TARGET_INTENTS) { "Missing target is invalid for this history intent" }
            contract(data.items.isEmpty()) { "Missing-target history response must not contain messages" }
            contract(!data.page.hasOlder && !data.page.hasNewer) { "Missing-target history response must not publish boundaries" }
            contract(data.page.gaps.isEmpty()) { "Missing-target history response must not publish gaps" }
            missing.nearestChatIdx?.let { contract(it > 0L) { "Nearest history target must be positive" } }
        }
        // An around-message page with no missing-target marker must include the requested message,
        // matched by chat index or by message id, whichever the target carried.
        if (request.intent == HistoryIntentDto.AROUND_MESSAGE && data.page.missingTarget == null) {
            val target = request.target
            contract(
                target != null &&
                    data.items.any { item ->
                        (target.chatIdx != null && item.chatIdx == target.chatIdx) ||
                        (target.messageId != null && item.messageId == target.messageId)
                    },
            ) { "Around-message history response omitted its target" }
        }
        // Starting at 0 means the first gap must begin at index 1 or later. Each later gap must
        // start after the previous end, so gaps 5..9 then 10..12 pass, but 5..9 then 9..12 fail.
        var previousGapEnd = 0L
        data.page.gaps.forEach { gap ->
            contract(
                gap.startChatIdx > 0L &&
                    gap.endChatIdx >= gap.startChatIdx &&
                    gap.endChatIdx < Long.MAX_VALUE,
            ) { "Invalid or unpageable history gap range" }
            contract(gap.startChatIdx > previousGapEnd) { "History gaps overlap or are out of order" }
            contract(gap.endChatIdx <= data.page.snapshotHighWatermark) { "History gap crossed snapshot watermark" }
            contract(data.items.none { it.chatIdx in gap.startChatIdx..gap.endChatIdx }) {
                "History gap overlaps returned messages"
            }
            gap.retryAfter?.let {
                contract(it in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
                    "History gap retry time must be safe positive Unix seconds"
                }
            }
            previousGapEnd = gap.endChatIdx
        }
        // A false hasOlder or hasNewer maps to COMPLETE, and validateBoundaryCursor has already
        // made sure no cursor exists in that case.
        return ValidatedHistoryPage(
            items = data.items,
            olderBoundary = if (data.page.hasOlder) BoundaryState.MORE_AVAILABLE else BoundaryState.COMPLETE,
            newerBoundary = if (data.page.hasNewer) BoundaryState.MORE_AVAILABLE else BoundaryState.COMPLETE,
            olderCursor = data.page.olderCursor,
            newerCursor = data.page.newerCursor,
            snapshotHighWatermark = data.page.snapshotHighWatermark,
            sourceRevision = data.page.sourceRevision,
            gaps = data.page.gaps,
            missingTarget = data.page.missingTarget,
        )
    }

    /**
     * The request's own limit and cursor are checked here as well, so a bad request is also
     * reported as a contract violation.
     */
    fun validateChatSnapshot(
        request: ChatSnapshotRequest,
        data: ChatSnapshotData,
    ): ValidatedChatSnapshot {
        contract(data.contractVersion == "chat-list-v3") { "Unexpected chat-list contract version" }
        contract(request.limit in 1..MAX_CHAT_LIST_LIMIT) { "Chat-list limit must be between 1 and 200" }
        request.cursor?.let { requireOpaqueCursor(it, CHAT_LIST_CURSOR_PREFIX) }
        contract(data.serverTime in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
            "Chat-list server time must be safe positive Unix seconds"
        }
        contract(data.page.snapshotRevision.isNotBlank()) { "Chat-list snapshot revision is required" }
        // The change cursor is always required, even on the last page, and must belong to the
        // chat-changes family.
        requireOpaqueCursor(data.page.changeCursor, CHAT_CHANGES_CURSOR_PREFIX)
        validateBoundaryCursor(data.page.hasMore, data.page.nextCursor, CHAT_LIST_CURSOR_PREFIX, "chat-list")
        contract(data.items.size <= request.limit) { "Chat-list response exceeds requested limit" }
        contract(data.items.distinctBy { it.chatId }.size == data.items.size) { "Chat-list response contains duplicate chats" }
        // Items must go down by sort, then by lastTime, then by chatId. For example, sort 2, time
        // 100, id 5 may come before sort 2, time 90, id 9.
        contract(data.items.zipWithNext().all { (left, right) -> left.isAfterInChatOrder(right) }) {
            "Chat-list response does not follow sort,last_time,chat_id keyset order"
        }
        data.items.forEach { item ->
            validateChatItem(item)
            request.filter.workspaceId?.let { workspaceId ->
                contract(item.workspaceId == workspaceId) { "Chat-list item escaped the workspace filter" }
            }
            // With archived chats excluded, no item may be hidden by its hide or cover index at
            // the current latest index.
            if (!request.filter.includeArchived) {
                contract(!item.isHiddenAtCurrentBoundary()) { "Archived chat escaped the active-only filter" }
            }
        }
        return ValidatedChatSnapshot(
            items = data.items,
            nextCursor = data.page.nextCursor,
            hasMore = data.page.hasMore,
            snapshotRevision = data.page.snapshotRevision,
            changeCursor = data.page.changeCursor,
        )
    }

    /**
     * Every failed rule, including the two explicit throws, ends in
     * SyncContractViolationException.
     */
    @Throws(SyncContractViolationException::class)
    fun validateChatChanges(
        request: ChatChangesRequest,
        data: ChatChangesData,
    ): ValidatedChatChanges {
        contract(data.contractVersion == "chat-changes-v1") { "Unexpected chat-changes contract version" }
        contract(request.limit in 1..MAX_CHAT_LIST_LIMIT) { "Chat-changes limit must be between 1 and 200" }
        requireOpaqueCursor(request.cursor, CHAT_CHANGES_CURSOR_PREFIX)
        requireOpaqueCursor(data.page.nextCursor, CHAT_CHANGES_CURSOR_PREFIX)
        // The cursor may stay the same only when the page is empty and reports no more data. Any
        // page that carries changes or hasMore must return a different cursor.
        contract(data.page.nextCursor != request.cursor || (data.changes.isEmpty() && !data.page.hasMore)) {
            "A mutating or incomplete chat-changes page must advance its cursor"
        }
        contract(data.serverTime in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
            "Chat-changes server time must be safe positive Unix seconds"
        }
        contract(data.page.watermark >= 0L) { "Chat-changes watermark must not be negative" }
        contract(data.changes.size <= request.limit) { "Chat-changes response exceeds requested limit" }
        // Sequences must rise strictly and lie in 1..watermark. With watermark 50, the sequences
        // 3, 7, 50 pass, while 3, 3 or 51 fail.
        contract(data.changes.zipWithNext().all { (left, right) -> left.sequence < right.sequence }) {
            "Chat changes must be strictly increasing"
        }
        data.changes.forEach { change ->
            contract(change.sequence > 0L && change.sequence <= data.page.watermark) { "Invalid chat change sequence" }
            contract(change.chatId > 0L && change.revision.isNotBlank()) { "Invalid chat change identity" }
            when (change.kind) {
                ChatChangeKindDto.UPSERT -> {
                    contract(change.chat != null && change.tombstone == null) { "Upsert must contain only a chat" }
                    // contract carries no Kotlin contract, so the compiler cannot narrow
                    // change.chat to non-null; the elvis operator provides that non-null value.
                    val chat = change.chat ?: throw SyncContractViolationException("Upsert chat is missing")
                    contract(chat.chatId == change.chatId) { "Upsert chat id mismatch" }
                    contract(chat.revision == change.revision) { "Upsert revision mismatch" }
                    validateChatItem(chat)
                }
                ChatChangeKindDto.TOMBSTONE -> {
                    contract(change.chat == null && change.tombstone != null) {
                        "Tombstone must contain only tombstone metadata"
                    }
                    val tombstone = change.tombstone ?: throw SyncContractViolationException("Tombstone metadata is missing")
                    contract(tombstone.serverTime in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS) {
                        "Tombstone server time must be safe positive Unix seconds"
                    }
                }
            }
        }
        return ValidatedChatChanges(
            changes = data.changes,
            nextCursor = data.page.nextCursor,
            hasMore = data.page.hasMore,
            watermark = data.page.watermark,
        )
    }

    /**
     * When more data exists, the cursor must be non-blank and well formed. At the end, it must be
     * null, so even an empty string is rejected.
     */
    private fun validateBoundaryCursor(hasMore: Boolean, cursor: String?, prefix: String, name: String) {
        if (hasMore) {
            contract(!cursor.isNullOrBlank()) { "$name cursor is required when more data exists" }
            requireOpaqueCursor(requireNotNull(cursor), prefix)
        } else {
            contract(cursor == null) { "$name cursor must be absent at the authoritative boundary" }
        }
    }

    /**
     * Compares sort first and looks at lastTime only on a tie, then chatId. Because chat ids are
     * distinct, two different items never compare equal.
     */
    private fun ChatDto.isAfterInChatOrder(right: ChatDto): Boolean = when {
        sort != right.sort -> sort > right.sort
        lastTime != right.lastTime -> lastTime > right.lastTime
        else -> chatId > right.chatId
    }

    /**
     * Shared by chat-list items and upsert payloads. Indexes and counters may be zero, but the
     * chat id must be positive and a revision must be present.
     */
    private fun validateChatItem(item: ChatDto) {
        contract(
            item.chatId > 0L &&
                item.lastTime in 0L..MAX_MILLIS_SAFE_UNIX_SECONDS,
        ) {
            "Invalid chat-list item"
        }
        contract(item.chatIdx >= 0L && item.readChatIdx >= 0L && item.otherReadIdx >= 0L) {
            "Invalid chat-list message indexes"
        }
        contract(item.coverIdx >= 0L && item.hideChatIdx >= 0L && item.unreadCount >= 0) {
            "Invalid chat-list counters"
        }
        contract(item.workspaceId >= 0L) { "Invalid chat-list workspace id" }
        contract(!item.revision.isNullOrBlank()) { "Chat-list item revision is required" }
    }

    /**
     * The when has no else branch, so any new HistoryLoadIntent subtype must be mapped here before
     * the code compiles.
     */
    private fun HistoryLoadIntent.asWireIntent(): HistoryIntentDto = when (this) {
        is HistoryLoadIntent.Latest -> HistoryIntentDto.LATEST
        is HistoryLoadIntent.Older -> HistoryIntentDto.OLDER
        is HistoryLoadIntent.Newer -> HistoryIntentDto.NEWER
        is HistoryLoadIntent.AroundUnread -> HistoryIntentDto.AROUND_UNREAD
        is HistoryLoadIntent.AroundMessage -> HistoryIntentDto.AROUND_MESSAGE
        is HistoryLoadIntent.AroundDate -> HistoryIntentDto.AROUND_DATE
    }

    private val HistoryTargetDto.presentFieldCount: Int
        get() = listOfNotNull(readChatIdx, chatIdx, messageId, serverTime).size

    /**
     * readChatIdx counts as valid at zero, while chatIdx and messageId must be positive and
     * serverTime must be in the safe seconds range.
     */
    private val HistoryTargetDto.validFieldCount: Int
        get() = listOfNotNull(
            readChatIdx?.takeIf { it >= 0L },
            chatIdx?.takeIf { it > 0L },
            messageId?.takeIf { it > 0L },
            serverTime?.takeIf { it in 1L..MAX_MILLIS_SAFE_UNIX_SECONDS },
        ).size

    private fun requireOpaqueCursor(cursor: String, prefix: String) {
        // The length is checked against prefix length plus 16, up to 2048. The prefix is checked
        // next, and then every character after it must be a letter, a digit, an underscore or a
        // hyphen.
        contract(cursor.length in prefix.length + MIN_CURSOR_PAYLOAD_LENGTH..MAX_CURSOR_LENGTH) {
            "Invalid opaque cursor length"
        }
        contract(cursor.startsWith(prefix)) { "Unexpected opaque cursor family" }
        contract(
            cursor.drop(prefix.length).all {
                it.isLetterOrDigit() || it == '_' || it == '-'
            },
        ) { "Opaque cursor must be unpadded base64url" }
    }

    /**
     * The message lambda runs only on failure, so passing checks never build strings.
     */
    private fun contract(condition: Boolean, message: () -> String) {
        if (!condition) throw SyncContractViolationException(message())
    }

    private val AROUND_INTENTS = setOf(
        HistoryIntentDto.AROUND_UNREAD,
        HistoryIntentDto.AROUND_MESSAGE,
        HistoryIntentDto.AROUND_DATE,
    )

    /**
     * Around-unread is left out on purpose of the rules above: only these two intents may report a
     * missing target.
     */
    private val MISSING_TARGET_INTENTS = setOf(
        HistoryIntentDto.AROUND_MESSAGE,
        HistoryIntentDto.AROUND_DATE,
    )
}

/** Hidden once the hide or cover index reaches the latest message index. */
internal fun ChatDto.isHiddenAtCurrentBoundary(): Boolean =
    (hideChatIdx > 0L && hideChatIdx >= chatIdx) || (coverIdx > 0L && coverIdx >= chatIdx)
