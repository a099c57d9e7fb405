/*
 * The sealed set of recorder events, each with a draftId. FinalizedAtLimit and Interrupted copy
 * the id from their snapshot, while Failed takes it directly and checks it itself.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

sealed interface VoiceRecorderEvent {
    val draftId: String

    data class FinalizedAtLimit(
        val snapshot: VoiceRecordingSnapshot,
        val byteCount: Long,
    ) : VoiceRecorderEvent {
        /**
         * The snapshot's own init has already checked this id.
         */
        override val draftId = snapshot.draftId

        init {
            require(byteCount > 0) { "Finalized voice recording must not be empty" }
        }
    }

    data class Interrupted(
        val snapshot: VoiceRecordingSnapshot,
        val reason: VoiceRecordingInterruption,
    ) : VoiceRecorderEvent {
        override val draftId = snapshot.draftId
    }

    data class Failed(
        override val draftId: String,
        val failure: VoiceRecordingFailure,
    ) : VoiceRecorderEvent {
        init {
            // Checked here because this case has no snapshot to validate the id.
            require(ComposerRecordingDraft.isValidDraftId(draftId)) { "Failed voice recording draft id is invalid" }
        }
    }
}
