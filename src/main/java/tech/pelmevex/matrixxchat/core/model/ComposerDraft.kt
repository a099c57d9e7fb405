/*
 * Holds the composer's unsent text with an optional message target; the init block rejects invalid
 * combinations at construction by throwing IllegalArgumentException.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ComposerDraft(
    val text: String = "",
    val mode: ComposerDraftMode = ComposerDraftMode.STANDARD,
    val targetLocalId: String? = null,
    val targetMessageId: Long? = null,
    val targetPreview: String? = null,
) {
    init {
        require(text.length <= MAX_TEXT_LENGTH) {
            "Composer draft exceeds the local storage limit"
        }
        // STANDARD mode must carry no target, so returning to it means clearing all three target
        // fields together.
        if (mode == ComposerDraftMode.STANDARD) {
            require(targetLocalId == null && targetMessageId == null && targetPreview == null) {
                "Standard composer draft must not retain a message target"
            }
        } else {
            require(targetLocalId?.isNotBlank() == true) {
                "Context composer draft requires a local message target"
            }
            // A null id is allowed; otherwise zero or negative values such as -1 fail.
            require(targetMessageId == null || targetMessageId > 0) {
                "Composer target message id must be positive"
            }
            // The preview must be non-blank and at most 160 characters, so a 161-character preview
            // throws.
            require(targetPreview?.isNotBlank() == true && targetPreview.length <= MAX_PREVIEW_LENGTH) {
                "Context composer draft requires a bounded target preview"
            }
        }
    }

    companion object {
        const val MAX_TEXT_LENGTH = 10_000
        const val MAX_PREVIEW_LENGTH = 160
    }
}
