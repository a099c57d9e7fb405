/*
 * Holds one immutable snapshot of the feedback presentation: what is shown, whether it is visible,
 * how far its appear or dismiss transition has got, and which one-shot haptic and focus effects
 * are still waiting.
 */
package tech.pelmevex.matrixxchat.system

import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackAnnouncementKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackEvent
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackHapticKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackTransition

data class SystemFeedbackUiState(
    val presentationId: Long? = null,
    val event: MatrixXFeedbackEvent? = null,
    val announcementKey: MatrixXFeedbackAnnouncementKey? = null,
    val hapticKey: MatrixXFeedbackHapticKey? = null,
    val reducedMotion: Boolean = false,
    val visible: Boolean = false,
    val transition: MatrixXFeedbackTransition? = null,
    val transitionDurationMillis: Long = 0,
    val transitionComplete: Boolean = true,
    val transitionStartedAtMillis: Long = 0,
    val pendingHapticPresentationId: Long? = null,
    val pendingFocusPresentationId: Long? = null,
    val focusTarget: String? = null,
) {
    /**
     * Needs the id, event and announcement key together; the haptic key may stay null and the
     * state still counts as feedback.
     */
    val hasFeedback: Boolean
        get() = presentationId != null && event != null && announcementKey != null
}
