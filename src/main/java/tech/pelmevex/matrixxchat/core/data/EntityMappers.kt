/*
 * Converts stored database entities for conversations, messages, history windows and sync gaps
 * into the app's model types. Conversation mapping resolves local overrides against server values.
 * It restores draft and recording state only when the stored fields are consistent, and otherwise
 * falls back to defaults. Message mapping decodes the stored type string into one numeric code.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.Conversation
import tech.pelmevex.matrixxchat.core.model.DeliveryState
import tech.pelmevex.matrixxchat.core.model.HistoryGap
import tech.pelmevex.matrixxchat.core.model.HistoryGapReason
import tech.pelmevex.matrixxchat.core.model.HistoryGapStatus
import tech.pelmevex.matrixxchat.core.model.HistoryWindow
import tech.pelmevex.matrixxchat.core.model.Message
import tech.pelmevex.matrixxchat.core.model.MessageCompatibilityDecoder
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition

public fun ConversationEntity.asExternalModel(): Conversation {
    // A local pin override takes priority over the server sort key, and joined is derived from the
    // result. For example, a null override with serverSort 0 gives key 0 and joined false, while
    // an override of 5 gives key 5 and joined true.
    val pinnedEffectiveSortKey = pinOverrideSort ?: serverSort
    // When the stored mode or its target is invalid, the mode becomes STANDARD. The three target
    // fields below are then nulled, so a standard draft never carries a stale target.
    val restoredDraftMode = persistedDraftMode(
        draftMode,
        targetLocalId = draftTargetLocalId,
        targetMessageId = draftTargetMessageId,
        targetPreview = draftTargetPreview,
    )
    return Conversation(
        chatId = chatId,
        title = title,
        preview = preview,
        effectiveSortKey = pinnedEffectiveSortKey,
        lastActivityAt = lastActivityAt,
        draftText = draftText.take(ComposerDraft.MAX_TEXT_LENGTH),
        draftMode = restoredDraftMode,
        draftTargetLocalId = draftTargetLocalId.takeIf { restoredDraftMode != ComposerDraftMode.STANDARD },
        draftTargetMessageId = draftTargetMessageId.takeIf { restoredDraftMode != ComposerDraftMode.STANDARD },
        draftTargetPreview = draftTargetPreview.takeIf { restoredDraftMode != ComposerDraftMode.STANDARD },
        draftUpdatedAt = draftUpdatedAt,
        localActivityAt = localActivityAt,
        unreadCount = unreadCount,
        mentionCount = mentionCount,
        muted = muteOverride ?: muted,
        joined = pinnedEffectiveSortKey > 0L,
        hasLocalArchive = archiveKind == "LOCAL",
        markedUnread = markedUnread,
        hasPinOverride = pinOverrideSort != null,
        hasMuteOverride = muteOverride != null,
        hasRemovedThroughBoundary = removedThroughChatIdx != null,
        recordingDraft = persistedRecordingDraft(recordingState, recordingDraftId, recordingElapsedMillis),
    )
}

/**
 * The stored string must match an enum name exactly. Null, unknown names, STANDARD itself, and
 * REPLY or EDIT with an invalid target all yield STANDARD. For example, REPLY with a blank preview
 * becomes STANDARD.
 */
private fun persistedDraftMode(
    value: String?,
    targetLocalId: String?,
    targetMessageId: Long?,
    targetPreview: String?,
): ComposerDraftMode =
    when {
        value == ComposerDraftMode.REPLY.name && targetLocalId.isValidDraftTarget(targetMessageId, targetPreview) ->
            ComposerDraftMode.REPLY
        value == ComposerDraftMode.EDIT.name && targetLocalId.isValidDraftTarget(targetMessageId, targetPreview) ->
            ComposerDraftMode.EDIT
        else -> ComposerDraftMode.STANDARD
    }

/**
 * A target is valid when the local id is non-blank, the message id is absent or positive, and the
 * preview is non-blank and no longer than ComposerDraft.MAX_PREVIEW_LENGTH.
 */
private fun String?.isValidDraftTarget(messageId: Long?, preview: String?): Boolean =
    !isNullOrBlank() && (messageId == null || messageId > 0L) && !preview.isNullOrBlank() && preview.length <= ComposerDraft.MAX_PREVIEW_LENGTH

private fun persistedRecordingDraft(
    state: String,
    draftId: String?,
    elapsedMillis: Long,
): ComposerRecordingDraft {
    // An unrecognized stored state name yields an empty recording draft instead of throwing.
    val restoredState = runCatching { ComposerRecordingState.valueOf(state) }.getOrNull()
        ?: return ComposerRecordingDraft()
    if (restoredState == ComposerRecordingState.IDLE) return ComposerRecordingDraft()
    // Any state other than IDLE is restored as PAUSED. If building that draft throws for the
    // stored id or elapsed time, an empty draft is returned instead.
    return runCatching {
        ComposerRecordingDraft(
            state = ComposerRecordingState.PAUSED,
            recordingDraftId = draftId,
            elapsedMillis = elapsedMillis,
        )
    }.getOrElse { ComposerRecordingDraft() }
}

/**
 * Retry disposition and local cancellation availability are not read from the entity. They come
 * from the caller and default to unavailable. deliveryState is parsed with valueOf, so an unknown
 * stored name throws IllegalArgumentException.
 */
public fun MessageEntity.asExternalModel(
    retryDisposition: MessageRetryDisposition = MessageRetryDisposition.NOT_AVAILABLE,
    localSendCancellationAvailable: Boolean = false,
): Message {
    // Type codes are decoded once and shared by type and the compatibility decoder so the two
    // never disagree.
    val projectedType = persistedMessageType(type)
    return Message(
        localId = localId,
        messageId = messageId,
        cmid = cmid,
        chatId = chatId,
        chatIdx = chatIdx,
        localSequence = localSequence,
        senderId = senderId,
        text = text,
        type = projectedType,
        compatibility = MessageCompatibilityDecoder.decode(
            type = projectedType,
            rawPayload = text,
        ),
        serverTime = serverTime,
        createdAt = createdAt,
        deliveryState = DeliveryState.valueOf(deliveryState),
        threadScope = threadScope,
        isOutgoing = isOutgoing,
        retryDisposition = retryDisposition,
        localSendCancellationAvailable = localSendCancellationAvailable,
    )
}

/**
 * Accepts "text", a "wire:" or "remote:" prefix, or a bare number. For example, "text" gives 1,
 * "wire:7" gives 7, "remote:12" gives 12 and "42" gives 42. Unparseable or negative values such as
 * "wire:abc" or "-3" become 0.
 */
private fun persistedMessageType(value: String): Long =
    when {
        value == "text" -> 1L
        value.startsWith("wire:") -> value.removePrefix("wire:").toLongOrNull()
        value.startsWith("remote:") -> value.removePrefix("remote:").toLongOrNull()
        else -> value.toLongOrNull()
    }?.takeIf { it >= 0L } ?: 0L

/**
 * All four boundary states are stored as enum names and parsed with valueOf, which throws on an
 * unrecognized name.
 */
public fun HistoryWindowEntity.asExternalModel(): HistoryWindow = HistoryWindow(
    chatId = chatId,
    threadScope = threadScope,
    streamKind = streamKind,
    oldestChatIdx = oldestChatIdx,
    newestChatIdx = newestChatIdx,
    localOlder = BoundaryState.valueOf(localOlderBoundary),
    localNewer = BoundaryState.valueOf(localNewerBoundary),
    serverOlder = BoundaryState.valueOf(serverOlderBoundary),
    serverNewer = BoundaryState.valueOf(serverNewerBoundary),
    snapshotHighWatermark = snapshotHighWatermark,
    sourceRevision = sourceRevision,
)

/**
 * The stored startIdx and endIdx become the gap's chat index bounds. The reason and status names
 * are parsed with valueOf.
 */
public fun SyncGapEntity.asExternalModel(): HistoryGap = HistoryGap(
    chatId = chatId,
    threadScope = threadScope,
    streamKind = streamKind,
    startChatIdx = startIdx,
    endChatIdx = endIdx,
    reason = HistoryGapReason.valueOf(reason),
    status = HistoryGapStatus.valueOf(status),
    attemptCount = attemptCount,
    nextAttemptAt = nextAttemptAt,
)
