/*
 * Starts recording into the draft with this id through voiceRecorder.start, returning the
 * operation result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal suspend fun ChatViewModel.startRecordingDraft(recordingDraftId: String): VoiceRecordingOperationResult =
    voiceRecorder.start(recordingDraftId)
