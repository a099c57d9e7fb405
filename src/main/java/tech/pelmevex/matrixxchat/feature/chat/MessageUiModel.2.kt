package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.DeliveryState
import tech.pelmevex.matrixxchat.core.model.Message
import tech.pelmevex.matrixxchat.core.model.MessageRenderer
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition
import tech.pelmevex.matrixxchat.core.model.MessageVisibility

/**
 * Maps a message to its row model, or null when its compatibility visibility is HIDDEN. A null or
 * non-positive messageId counts as unsent, so reply, edit, delete, forward are off until delivery
 * is DELIVERED or READ.
 */
fun Message.asUiModelOrNull(
): MessageUiModel? {
    // Hidden messages produce no row at all, so callers must drop nulls rather than render a
    // placeholder.
    if (compatibility.visibility == MessageVisibility.HIDDEN) return null
    return MessageUiModel(
        localId = localId,
        messageId = messageId,
        chatIdx = chatIdx,
        type = type,
        ruleId = compatibility.ruleId,
        releaseDecision = compatibility.decision,
        renderer = compatibility.renderer,
        displayText = compatibility.displayText,
        fallbackCopyKey = compatibility.fallbackCopyKey,
        albumItemCount = compatibility.albumItemCount,
        serverTime = serverTime,
        createdAt = createdAt,
        deliveryState = deliveryState,
        isOutgoing = isOutgoing,
        canRetry = isOutgoing &&
            deliveryState == DeliveryState.FAILED &&
            cmid != null &&
            retryDisposition == MessageRetryDisposition.USER_RETRY_ALLOWED,
        canReply =
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        canEdit = isOutgoing &&
            (messageId ?: 0L) > 0L &&
            type in EDITABLE_TEXT_TYPES &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        canDeleteForMe = isOutgoing &&
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        canForward =
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ) &&
            compatibility.renderer in FORWARDABLE_RENDERERS,
        canCopy = !compatibility.displayText.isNullOrBlank() &&
            compatibility.renderer in COPYABLE_RENDERERS,
        canCancelLocalSend = localSendCancellationAvailable,
    )
}

/**
 * Copy also needs non-blank display text; a copyable renderer with blank text still gets no copy
 * action.
 */
private val COPYABLE_RENDERERS = setOf(
    MessageRenderer.TEXT,
    MessageRenderer.MARKDOWN_SAFE,
    MessageRenderer.IMAGE_WITH_TEXT,
)

/**
 * Forwarding is limited to these renderers; any renderer not listed never offers forward.
 */
private val FORWARDABLE_RENDERERS = setOf(
    MessageRenderer.TEXT,
    MessageRenderer.LINK,
    MessageRenderer.IMAGE,
    MessageRenderer.GIF,
    MessageRenderer.VOICE,
    MessageRenderer.VIDEO,
    MessageRenderer.STICKER,
    MessageRenderer.FILE,
    MessageRenderer.ALBUM,
    MessageRenderer.FORWARD,
    MessageRenderer.LOCATION,
    MessageRenderer.CONTACT_CARD,
    MessageRenderer.INVITE_CARD,
    MessageRenderer.MARKDOWN_SAFE,
    MessageRenderer.IMAGE_WITH_TEXT,
    MessageRenderer.TASK,
    MessageRenderer.DICE,
    MessageRenderer.POLL,
    MessageRenderer.COMPANY_CARD,
    MessageRenderer.INFO_CARD,
)

/**
 * Raw message type codes that allow editing, compared against the message type, not the renderer.
 */
private val EDITABLE_TEXT_TYPES = setOf(1L, 11L, 35L)
