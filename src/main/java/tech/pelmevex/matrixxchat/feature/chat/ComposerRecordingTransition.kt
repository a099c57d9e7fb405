/*
 * Outcome of one recording step: the next draft plus flags for a committed cancellation or a
 * blocked send.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

internal data class ComposerRecordingTransition(
    val draft: ComposerRecordingDraft,
    val cancellationCommitted: Boolean = false,
    val sendBlocked: Boolean = false,
)
