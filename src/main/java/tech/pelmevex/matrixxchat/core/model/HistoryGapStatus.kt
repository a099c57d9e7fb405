/*
 * Four serializable states stored in a HistoryGap's status field.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryGapStatus {
    PENDING,
    RETRY_WAIT,
    IN_FLIGHT,
    PERMANENT
}
