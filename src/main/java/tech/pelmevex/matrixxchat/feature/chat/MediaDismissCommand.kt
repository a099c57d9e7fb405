/*
 * Groups a media id, a dismiss reason and a viewport anchor into one command value.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaDismissCommand(
    val mediaId: String,
    val reason: MediaDismissReason,
    val restoreTimelineAnchor: MessageViewportAnchor,
)
