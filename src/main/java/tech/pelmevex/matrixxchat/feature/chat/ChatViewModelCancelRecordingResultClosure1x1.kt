/*
 * Cancels the recording draft whose id was captured at construction, through the view model's
 * voice recorder, and returns that operation's result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal class ChatViewModelCancelRecordingResultClosure1x1(
    private val viewModel: ChatViewModel,
    private val draftId: String
) : suspend () -> VoiceRecordingOperationResult {
    override suspend fun invoke(): VoiceRecordingOperationResult {
        return viewModel.voiceRecorder.cancel(draftId)
    }
}
