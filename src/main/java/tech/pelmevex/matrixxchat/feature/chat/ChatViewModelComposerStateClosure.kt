/*
 * Packs the composer draft, input surface, recording draft and recording cancel progress into one
 * ComposerState, in the order the four arguments arrive, with no checks or conversions, so a
 * caller holding the four latest values can rebuild the composer state in one call.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ComposerState

internal class ChatViewModelComposerStateClosure : suspend (
    ComposerDraft,
    ComposerInputSurface,
    ComposerRecordingDraft,
    Float
) -> ComposerState {
    override suspend fun invoke(
        value: ComposerDraft,
        value2: ComposerInputSurface,
        value3: ComposerRecordingDraft,
        value4: Float
    ): ComposerState {
        return ComposerState(
            draft = value,
            inputSurface = value2,
            recordingDraft = value3,
            recordingCancelProgress = value4
        )
    }
}
