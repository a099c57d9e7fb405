/*
 * Pauses, rather than cancels, the recording draft whose id was captured at construction, through
 * the view model's voice recorder, and returns the operation's result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal class ChatViewModelInterruptRecordingResultClosure1x1(
    private val viewModel: ChatViewModel,
    private val draftId: String
) : suspend () -> VoiceRecordingOperationResult {
    override suspend fun invoke(): VoiceRecordingOperationResult {
        return viewModel.voiceRecorder.pause(draftId)
    }
}
