/*
 * Serializable three-way release decision enum: SHIP, COMPAT or DEFER.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageReleaseDecision {
    SHIP,
    COMPAT,
    DEFER,
}
