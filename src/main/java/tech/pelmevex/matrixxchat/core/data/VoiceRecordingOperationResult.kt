/*
 * The result of a recording operation: the applied snapshot on success, otherwise the failure
 * reason.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface VoiceRecordingOperationResult {
    data class Applied(val snapshot: VoiceRecordingSnapshot) : VoiceRecordingOperationResult

    data class Rejected(val failure: VoiceRecordingFailure) : VoiceRecordingOperationResult
}
