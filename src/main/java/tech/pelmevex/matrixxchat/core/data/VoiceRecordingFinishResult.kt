/*
 * The outcome of finishing a recording: either a non-empty published recording with its snapshot,
 * or a rejection with its failure reason.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface VoiceRecordingFinishResult {
    data class Published(
        val snapshot: VoiceRecordingSnapshot,
        val byteCount: Long,
    ) : VoiceRecordingFinishResult {
        init {
            require(byteCount > 0) { "Published voice recording must not be empty" }
        }
    }

    data class Rejected(val failure: VoiceRecordingFailure) : VoiceRecordingFinishResult
}
