/*
 * Cancels the voice recording draft with this id through voiceRecorder, returning the operation
 * result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal suspend fun ChatViewModel.cancelReleasedRecording(draftId: String): VoiceRecordingOperationResult =
    voiceRecorder.cancel(draftId)
