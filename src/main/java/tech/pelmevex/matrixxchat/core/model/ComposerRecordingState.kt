/*
 * Serializable composer recording phases, where every value except IDLE requires a draft id.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComposerRecordingState {
    IDLE,
    HOLDING,
    LOCKED,
    PAUSED,
    CANCEL_ARMED,
}
