/*
 * Lists the one-off messages the chat screen shows in its notice banner, covering message undo,
 * sign-in and connectivity, history loading, voice recording, slow mode, forwarding, media paging
 * and multi-select. Most cases are singletons; the data classes carry what the text needs, such as
 * a server message, a remaining-second count or a recording failure. The screen's noticeText turns
 * each case into text.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingInterruption

sealed interface ChatNotice {
    data object MessageUndoInProgress : ChatNotice
    data object MessageUndoExpired : ChatNotice
    data object LocalSendCancellationUnavailable : ChatNotice
    data object SignInRequired : ChatNotice
    data class Offline(val detail: String) : ChatNotice
    data class ServerRejected(val message: String) : ChatNotice
    data class MissingTarget(val reason: String) : ChatNotice
    data object HistoryContractUnavailable : ChatNotice
    data object HistorySnapshotRestarted : ChatNotice
    data object RecordingFailed : ChatNotice
    data object RecordingPermissionRationale : ChatNotice
    data object RecordingPermissionDenied : ChatNotice
    data object RecordingLimitReached : ChatNotice
    data object RecordingSendUnavailable : ChatNotice
    data class RecordingUnavailable(val failure: VoiceRecordingFailure) : ChatNotice
    data class RecordingInterrupted(val reason: VoiceRecordingInterruption) : ChatNotice
    data object ContextSendUnavailable : ChatNotice
    data class SlowModeBlocked(val remainingSeconds: Int) : ChatNotice
    data object SlowModeCapabilityUnavailable : ChatNotice
    data object ForwardUnavailable : ChatNotice
    data object MediaAdjacentUnavailable : ChatNotice
    /**
     * Defaults to the selection policy's maximum, so the notice names the cap that was hit.
     */
    data class SelectionLimitReached(val limit: Int = MessageSelectionPolicy.MAX_SELECTED_MESSAGES) : ChatNotice
    data class SelectionActionUnavailable(val action: MessageSelectionAction) : ChatNotice
}
