/*
 * Answers every recorder operation with a NO_ACTIVE_ACCOUNT rejection, records nothing and emits
 * no events; as an object it is one shared instance.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object NoActiveAccountVoiceRecorder : LocalVoiceRecorder {
    /**
     * An empty flow completes immediately, so collectors finish without receiving anything.
     */
    override val events: Flow<VoiceRecorderEvent> = emptyFlow()

    override suspend fun start(draftId: String): VoiceRecordingOperationResult = rejected()

    override suspend fun pause(draftId: String): VoiceRecordingOperationResult = rejected()

    override suspend fun resume(draftId: String): VoiceRecordingOperationResult = rejected()

    /**
     * finish returns a different result type, so it cannot reuse rejected().
     */
    override suspend fun finish(draftId: String): VoiceRecordingFinishResult =
        VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.NO_ACTIVE_ACCOUNT)

    override suspend fun cancel(draftId: String): VoiceRecordingOperationResult = rejected()

    override suspend fun close() = Unit

    private fun rejected(): VoiceRecordingOperationResult =
        VoiceRecordingOperationResult.Rejected(VoiceRecordingFailure.NO_ACTIVE_ACCOUNT)
}
