/*
 * Turns a domain Message into the chat screen's row model, dropping hidden messages and working
 * out which actions each message offers. Each availability flag comes from the message's
 * direction, server id, delivery state, raw type and compatibility renderer, matched against the
 * private sets at the end of the file. The model's flags default to false, so code that builds it
 * directly gets every action switched off unless it sets them.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.DeliveryState
import tech.pelmevex.matrixxchat.core.model.Message
import tech.pelmevex.matrixxchat.core.model.MessageReleaseDecision
import tech.pelmevex.matrixxchat.core.model.MessageRenderer
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition
import tech.pelmevex.matrixxchat.core.model.MessageVisibility

data class MessageUiModel(
    val localId: String,
    val messageId: Long?,
    val chatIdx: Long?,
    val type: Long,
    val ruleId: String,
    val decision: MessageReleaseDecision,
    val renderer: MessageRenderer,
    val displayText: String?,
    val fallbackCopyKey: String?,
    val albumItemCount: Int? = null,
    val serverTime: Long?,
    val createdAt: Long,
    val deliveryState: DeliveryState,
    val isOutgoing: Boolean,
    val retryAvailable: Boolean = false,
    val replyAvailable: Boolean = false,
    val editAvailable: Boolean = false,
    val deleteAvailable: Boolean = false,
    val forwardAvailable: Boolean = false,
    val copyAvailable: Boolean = false,
    val cancelSendAvailable: Boolean = false
)

fun Message.asUiModelOrNull(
): MessageUiModel? {
    /**
     * Hidden messages get no row at all instead of a placeholder.
     */
    if (compatibility.visibility == MessageVisibility.HIDDEN) return null
    /**
     * A null messageId counts as 0, so reply, edit, delete and forward stay off until the message
     * has a positive server id and is DELIVERED or READ. Retry needs an outgoing FAILED message
     * that has a cmid and a user-retry disposition. Copy ignores the id and delivery state, and
     * cancel-send passes the message's own flag straight through. Example: an outgoing READ
     * message with messageId 42 and type 11 gets reply, edit and delete, while the same message
     * with a null messageId gets none of them.
     */
    return MessageUiModel(
        localId = localId,
        messageId = messageId,
        chatIdx = chatIdx,
        type = type,
        ruleId = compatibility.ruleId,
        decision = compatibility.decision,
        renderer = compatibility.renderer,
        displayText = compatibility.displayText,
        fallbackCopyKey = compatibility.fallbackCopyKey,
        albumItemCount = compatibility.albumItemCount,
        serverTime = serverTime,
        createdAt = createdAt,
        deliveryState = deliveryState,
        isOutgoing = isOutgoing,
        retryAvailable = isOutgoing &&
            deliveryState == DeliveryState.FAILED &&
            cmid != null &&
            retryDisposition == MessageRetryDisposition.USER_RETRY_ALLOWED,
        replyAvailable =
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        editAvailable = isOutgoing &&
            (messageId ?: 0L) > 0L &&
            type in EDITABLE_TEXT_TYPES &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        deleteAvailable = isOutgoing &&
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ),
        forwardAvailable =
            (messageId ?: 0L) > 0L &&
            deliveryState in setOf(DeliveryState.DELIVERED, DeliveryState.READ) &&
            compatibility.renderer in FORWARDABLE_RENDERERS,
        copyAvailable = !compatibility.displayText.isNullOrBlank() &&
            compatibility.renderer in COPYABLE_RENDERERS,
        cancelSendAvailable = localSendCancellationAvailable,
    )
}

/**
 * Copy is offered only for these renderers, and the display text must also be non-blank.
 */
private val COPYABLE_RENDERERS = setOf(
    MessageRenderer.TEXT,
    MessageRenderer.MARKDOWN_SAFE,
    MessageRenderer.IMAGE_WITH_TEXT,
)

/**
 * Renderers whose messages may be forwarded once they are delivered or read.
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
 * Raw message type values that allow editing; messages of any other type never get edit.
 */
private val EDITABLE_TEXT_TYPES = setOf(1L, 11L, 35L)
