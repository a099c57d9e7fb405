/*
 * Converts data-layer chat values into UI values. A nullable boundary state becomes a media
 * collection boundary. A composer draft, matched against the loaded message UI models, becomes an
 * optional composer context that tells the composer which message or album it targets.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.MessageRenderer

/**
 * Both UNKNOWN and a null state map to UNKNOWN, so a missing boundary is never reported as
 * complete or as having more items.
 */
internal fun BoundaryState?.asMediaCollectionBoundary(): MediaCollectionBoundary = when (this) {
    BoundaryState.MORE_AVAILABLE -> MediaCollectionBoundary.HAS_MORE
    BoundaryState.COMPLETE -> {
        MediaCollectionBoundary.COMPLETE
    }
    BoundaryState.UNKNOWN, null -> {
        MediaCollectionBoundary.UNKNOWN
    }
}

internal fun ComposerDraft.asUiContextOrNull(messages: List<MessageUiModel>): ChatComposerContext? {
    // A standard draft has no target message, so it yields no composer context.
    if (mode == ComposerDraftMode.STANDARD) {
        return null
    }

    // Falls back to the server message id when the local id is not in the loaded messages.
    val target = messages.firstOrNull { message -> message.localId == targetLocalId }
        ?: messages.firstOrNull { message -> targetMessageId != null && message.messageId == targetMessageId }

    // An album count is set only for a reply whose found target renders as an album. For example,
    // replying to a four-item album gives 4 and the ALBUM kind. If no target is found, the count
    // stays null and the kind is MESSAGE.
    val albumItemCount = target
        ?.takeIf { mode == ComposerDraftMode.REPLY && it.renderer == MessageRenderer.ALBUM }
        ?.albumItemCount

    val targetKind = if (albumItemCount != null) {
        ComposerTargetKind.ALBUM
    } else {
        ComposerTargetKind.MESSAGE
    }

    // A non-standard draft without a target local id or preview makes requireNotNull throw. The
    // album id is "album:" plus the target's local id, and only for the ALBUM kind.
    return ChatComposerContext(
        mode = mode,
        targetLocalId = requireNotNull(targetLocalId),
        targetMessageId = targetMessageId,
        targetPreview = requireNotNull(targetPreview),
        targetKind = targetKind,
        albumItemCount = albumItemCount,
        albumId = target?.localId?.let { "album:$it" }.takeIf { targetKind == ComposerTargetKind.ALBUM },
    )
}
