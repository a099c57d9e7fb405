/*
 * Holds the reply or edit target the chat composer acts on; its init block checks every field with
 * require, so any bad combination throws IllegalArgumentException and no such instance is ever
 * built.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode

data class ChatComposerContext(
    val mode: ComposerDraftMode,
    val targetLocalId: String,
    val targetMessageId: Long?,
    val targetPreview: String,
    val targetKind: ComposerTargetKind = ComposerTargetKind.MESSAGE,
    val albumItemCount: Int? = null,
    val albumId: String? = null,
) {
    init {
        require(mode != ComposerDraftMode.STANDARD) { "Composer context must be reply or edit" }
        require(targetLocalId.isNotBlank()) { "Composer context target must not be blank" }
        // A null server id passes; only a present id must be above zero, so 0 or -5 throws.
        require(targetMessageId == null || targetMessageId > 0L) { "Composer context server id must be positive" }
        require(targetPreview.isNotBlank() && targetPreview.length <= ComposerDraft.MAX_PREVIEW_LENGTH) {
            "Composer context preview must be present and bounded"
        }
        // Album metadata belongs only to ALBUM targets, which must be replies with a count of at
        // least 1 and a non-blank album id.
        when (targetKind) {
            ComposerTargetKind.MESSAGE ->
                require(albumItemCount == null && albumId == null) {
                    "Non-album composer context must not carry album metadata"
                }
            ComposerTargetKind.ALBUM -> {
                require(mode == ComposerDraftMode.REPLY) { "Albums can only be reply targets" }
                require(albumItemCount != null && albumItemCount > 0) {
                    "Album composer context must carry a positive item count"
                }
                require(!albumId.isNullOrBlank()) { "Album composer context must carry a stable album id" }
            }
        }
    }
}
