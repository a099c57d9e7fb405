/*
 * Controls voice recording keyed by draft id through start, pause, resume, cancel and finish, each
 * returning a result, while events streams recorder updates and close shuts it down.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow

public interface LocalVoiceRecorder {
    public val events: Flow<VoiceRecorderEvent>

    public suspend fun start(draftId: String): VoiceRecordingOperationResult

    public suspend fun pause(draftId: String): VoiceRecordingOperationResult

    public suspend fun resume(draftId: String): VoiceRecordingOperationResult

    public suspend fun cancel(draftId: String): VoiceRecordingOperationResult

    public suspend fun finish(draftId: String): VoiceRecordingFinishResult

    public suspend fun close()
}
