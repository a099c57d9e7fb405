/*
 * Serializable three-state visibility enum: VISIBLE, HIDDEN or CONDITIONAL.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageVisibility {
    VISIBLE,
    HIDDEN,
    CONDITIONAL,
}
