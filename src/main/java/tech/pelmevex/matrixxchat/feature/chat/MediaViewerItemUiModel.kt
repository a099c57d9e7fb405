/*
 * One pager item, naming the media and its source message. Construction throws
 * IllegalArgumentException if any of the three strings is blank.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaViewerItemUiModel(
    val mediaId: String,
    val sourceMessageLocalId: String,
    val label: String
) {
    init {
        require(mediaId.isNotBlank()) { "Media id must not be blank" }
        require(sourceMessageLocalId.isNotBlank()) { "Media source message id must not be blank" }
        require(label.isNotBlank()) { "Media label must not be blank" }
    }
}
