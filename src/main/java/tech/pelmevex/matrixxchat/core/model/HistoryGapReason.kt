/*
 * Three serializable causes recorded in a HistoryGap's reason field.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryGapReason {
    TEMPORARY_UNAVAILABLE,
    RETENTION_EXCEEDED,
    PERMANENTLY_UNAVAILABLE
}
