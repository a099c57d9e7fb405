/*
 * These are the draft modes; ComposerDraft requires a message target for every mode except
 * STANDARD.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComposerDraftMode {
    STANDARD,
    REPLY,
    EDIT,
}
