/*
 * Bundles one feedback request (its event, keys, accessibility flags and origin) for a
 * MatrixXFeedbackDispatcher to act on.
 */
package tech.pelmevex.matrixxchat.core.designsystem

data class MatrixXFeedbackCommand(
    val presentationId: Long,
    val event: MatrixXFeedbackEvent,
    val announcementKey: MatrixXFeedbackAnnouncementKey,
    val hapticKey: MatrixXFeedbackHapticKey,
    val reducedMotion: Boolean,
    val talkBackEnabled: Boolean,
    val hapticEligible: Boolean,
    val origin: MatrixXFeedbackOrigin,
) {
    init {
        // A zero or negative id throws IllegalArgumentException at construction.
        require(presentationId > 0L) { "presentationId must be positive" }
    }
}
