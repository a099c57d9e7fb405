/*
 * Serializable composer recording draft whose init block rejects any mix of state, draft id and
 * elapsed time that is inconsistent.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ComposerRecordingDraft(
    val state: ComposerRecordingState = ComposerRecordingState.IDLE,
    val recordingDraftId: String? = null,
    val elapsedMillis: Long = 0L,
) {
    init {
        require(elapsedMillis in 0L..MAX_ELAPSED_MILLIS) {
            "Recording elapsed time is outside the local limit"
        }
        if (state == ComposerRecordingState.IDLE) {
            // IDLE must hold exactly the defaults, so ComposerRecordingDraft() is the only valid
            // idle value.
            require(recordingDraftId == null && elapsedMillis == 0L) {
                "Idle recording state must not retain a draft"
            }
        } else {
            // Any non-idle state needs an id of 1 to 80 letters, digits, underscores or hyphens,
            // while elapsed time may still be zero.
            require(isValidDraftId(recordingDraftId)) {
                "Active recording state requires a bounded local draft id"
            }
        }
    }

    companion object {
        const val MAX_DRAFT_ID_LENGTH: Int = 80
        /**
         * One day in milliseconds: 86,400,000.
         */
        const val MAX_ELAPSED_MILLIS: Long = 24L * 60L * 60L * 1_000L

        fun isValidDraftId(value: String?): Boolean =
            value != null &&
                value.length in 1..MAX_DRAFT_ID_LENGTH &&
                DRAFT_ID_PATTERN.matches(value)

        private val DRAFT_ID_PATTERN = Regex("[A-Za-z0-9_-]+")
    }
}
