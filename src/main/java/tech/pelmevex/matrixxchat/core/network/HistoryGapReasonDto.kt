/*
 * Enum of reasons a history gap exists; each constant serializes under its snake_case name rather
 * than its Kotlin name.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HistoryGapReasonDto {
    @SerialName("temporary_unavailable") TEMPORARY_UNAVAILABLE,
    @SerialName("retention_exceeded") RETENTION_EXCEEDED,
    @SerialName("permanently_unavailable") PERMANENTLY_UNAVAILABLE,
}
