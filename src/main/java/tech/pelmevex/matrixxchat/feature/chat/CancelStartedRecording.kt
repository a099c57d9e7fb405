/*
 * Cancels a started recording draft by passing its id to voiceRecorder.cancel, returning that
 * call's result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal suspend fun ChatViewModel.cancelStartedRecording(recordingDraftId: String): VoiceRecordingOperationResult =
    voiceRecorder.cancel(recordingDraftId)
