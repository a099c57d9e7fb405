/*
 * Holds one chat message as an immutable serializable value, pairing a local identity with
 * optional server-assigned identifiers, delivery state and retry options.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

/**
 * A missing compatibility is computed from type and text, also during deserialization, but
 * copy(text = ...) keeps the old projection unless compatibility is passed too.
 */
@Serializable
data class Message(
    val localId: String,
    val messageId: Long? = null,
    val cmid: String? = null,
    val chatId: Long,
    val chatIdx: Long? = null,
    val localSequence: Long,
    val senderId: Long,
    val text: String,
    val type: Long = 1L,
    val compatibility: MessageCompatibilityProjection =
        MessageCompatibilityDecoder.decode(type, text),
    val serverTime: Long? = null,
    val createdAt: Long,
    val deliveryState: DeliveryState,
    val threadScope: String = "",
    val isOutgoing: Boolean,
    val retryDisposition: MessageRetryDisposition = MessageRetryDisposition.NOT_AVAILABLE,
    val localSendCancellationAvailable: Boolean = false,
)
