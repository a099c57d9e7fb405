/*
 * Serializable record pairing a rule's release decision with its renderer, visibility, payload
 * version, diagnostic and optional fallback, display and album details.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

/**
 * The three null-defaulted properties may be absent from decoded input.
 */
@Serializable
public data class MessageCompatibilityProjection(
    val ruleId: String,
    val decision: MessageReleaseDecision,
    val renderer: MessageRenderer,
    val visibility: MessageVisibility,
    val payloadVersion: Int,
    val fallbackCopyKey: String? = null,
    val displayText: String? = null,
    val albumItemCount: Int? = null,
    val diagnostic: MessageDiagnostic,
)
