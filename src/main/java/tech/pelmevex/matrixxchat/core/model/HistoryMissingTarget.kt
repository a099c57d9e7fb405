/*
 * Serializable value carrying a missing-target reason, with optional nearest chat index and local
 * id.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

/**
 * Both nearest fields default to null, so decoding accepts input without them.
 */
@Serializable
data class HistoryMissingTarget(
    val reason: MissingTargetReason,
    val nearestChatIdx: Long? = null,
    val nearestLocalId: String? = null,
)
