package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

/**
 * Stored by constant name, so renaming a constant breaks stored values.
 */
@Serializable
enum class BoundaryState {
    /**
     * No SerialName is given, so each serial name is the constant's name.
     */
    UNKNOWN,
    MORE_AVAILABLE,
    COMPLETE,
}
