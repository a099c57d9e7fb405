/*
 * Routes local voice recording calls to whichever account session is active, as one app-wide
 * singleton. Each command looks up the current account graph at call time and runs inside that
 * graph's execute. With no active account, a command returns a no-active-account result instead of
 * throwing. Events follow the active account as it changes.
 */
package tech.pelmevex.matrixxchat.session

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.NoActiveAccountVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager

@Singleton
public class SessionVoiceRecorder @Inject constructor(
    private val sessionManager: AccountSessionManager<AccountGraph>,
) : LocalVoiceRecorder {
    /**
     * When the active graph changes, transformLatest stops collecting the previous account's
     * events, so events from an account that is no longer active stop arriving. A null graph gives
     * an empty flow, so nothing is emitted until an account becomes active.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val events: Flow<VoiceRecorderEvent> = sessionManager.activeResource.transformLatest { graph ->
        emitAll(graph?.observe { graph.voiceRecorder.events } ?: flowOf())
    }

    override suspend fun start(draftId: String): VoiceRecordingOperationResult =
        execute { voiceRecorder.start(draftId) }

    override suspend fun pause(draftId: String): VoiceRecordingOperationResult =
        execute { voiceRecorder.pause(draftId) }

    override suspend fun resume(draftId: String): VoiceRecordingOperationResult =
        execute { voiceRecorder.resume(draftId) }

    /**
     * Finish returns its own result type, so the shared execute helper cannot be used here; the
     * no-account case goes to NoActiveAccountVoiceRecorder instead.
     */
    override suspend fun finish(draftId: String): VoiceRecordingFinishResult {
        val graph = sessionManager.currentResource()
            ?: return NoActiveAccountVoiceRecorder.finish(draftId)
        return graph.execute { graph.voiceRecorder.finish(draftId) }
    }

    override suspend fun cancel(draftId: String): VoiceRecordingOperationResult =
        execute { voiceRecorder.cancel(draftId) }

    override suspend fun close() = Unit

    private suspend fun execute(
        operation: suspend AccountGraph.() -> VoiceRecordingOperationResult,
    ): VoiceRecordingOperationResult {
        val graph = sessionManager.currentResource()
            ?: return VoiceRecordingOperationResult.Rejected(VoiceRecordingFailure.NO_ACTIVE_ACCOUNT)
        return graph.execute { operation(graph) }
    }
}
