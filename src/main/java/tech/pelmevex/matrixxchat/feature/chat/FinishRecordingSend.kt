/*
 * Finishes the recording draft with this id through voiceRecorder.finish, returning its finish
 * result.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult

internal suspend fun ChatViewModel.finishRecordingSend(draftId: String): VoiceRecordingFinishResult =
    voiceRecorder.finish(draftId)
