/*
 * Pauses the recording draft with this id through voiceRecorder.pause, returning the operation
 * result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal suspend fun ChatViewModel.pauseReleasedRecording(draftId: String): VoiceRecordingOperationResult =
    voiceRecorder.pause(draftId)
