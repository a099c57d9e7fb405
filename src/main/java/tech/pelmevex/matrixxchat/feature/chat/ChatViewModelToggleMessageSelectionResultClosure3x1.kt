/*
 * A suspend function object that pauses the view model's voice recorder for the draft id fixed at
 * construction and returns the recorder's operation result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal class ChatViewModelToggleMessageSelectionResultClosure3x1(
    private val viewModel: ChatViewModel,
    private val pausedDraftId: String,
) : suspend () -> VoiceRecordingOperationResult {
    override suspend fun invoke(): VoiceRecordingOperationResult = viewModel.voiceRecorder.pause(pausedDraftId)
}
