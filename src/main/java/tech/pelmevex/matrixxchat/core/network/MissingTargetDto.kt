/*
 * Reason a target is missing, plus an optional nearest chat index that decodes as null when
 * absent.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MissingTargetDto(
    val reason: MissingTargetReasonDto,
    @SerialName("nearest_chat_idx")
    val nearestChatIdx: Long? = null,
)
