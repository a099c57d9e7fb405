/*
 * Serializable record of a message type code, payload version and the payload's SHA-256 string.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageDiagnostic(
    val type: Long,
    val payloadVersion: Int,
    val opaquePayloadSha256: String,
)
