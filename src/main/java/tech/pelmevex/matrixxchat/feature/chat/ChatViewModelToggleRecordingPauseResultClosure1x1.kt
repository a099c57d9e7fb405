/*
 * A suspend function object that resumes or pauses the view model's voice recorder for one draft
 * and returns the recorder's result. The choice between the two comes from the resuming flag fixed
 * at construction.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal class ChatViewModelToggleRecordingPauseResultClosure1x1(
    private val resuming: Boolean,
    private val viewModel: ChatViewModel,
    private val draftId: String,
) : suspend () -> VoiceRecordingOperationResult {
    override suspend fun invoke(): VoiceRecordingOperationResult {
        return if (resuming) viewModel.voiceRecorder.resume(draftId) else viewModel.voiceRecorder.pause(draftId)
    }
}
