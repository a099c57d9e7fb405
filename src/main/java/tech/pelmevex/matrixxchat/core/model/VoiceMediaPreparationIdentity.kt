/*
 * Holds the three preparation ids; each must be 1 to 160 letters, digits, colons, underscores or
 * hyphens, as commandIdentity produces.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlin.text.Regex

data class VoiceMediaPreparationIdentity(
    val operationId: String,
    val cmid: String,
    val messageLocalId: String,
) {
    init {
        require(listOf(operationId, cmid, messageLocalId).all { it.matches(IDENTITY_PATTERN) }) {
            "Voice media preparation identity is invalid"
        }
    }

    private companion object {
        val IDENTITY_PATTERN = Regex("[A-Za-z0-9:_-]{1,160}")
    }
}
