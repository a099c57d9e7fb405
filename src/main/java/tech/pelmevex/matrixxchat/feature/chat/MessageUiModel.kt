package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.DeliveryState
import tech.pelmevex.matrixxchat.core.model.MessageReleaseDecision
import tech.pelmevex.matrixxchat.core.model.MessageRenderer

/**
 * messageId, chatIdx and serverTime are nullable while localId and createdAt are not, so localId
 * is the only identifier every instance carries.
 */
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
