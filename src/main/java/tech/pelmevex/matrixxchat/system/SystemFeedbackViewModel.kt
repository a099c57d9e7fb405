/*
 * Moves a single feedback presentation through appear, dismiss and completion steps, and publishes
 * each step as a new state through a StateFlow. Every call that changes the state checks the
 * caller's presentationId, except the navigation fence, so callbacks from an earlier presentation
 * are rejected. The UI must consume the haptic and focus flags after acting on them.
 */
package tech.pelmevex.matrixxchat.system

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackCommand
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackMotionPolicy
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackOrigin
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackTransition

class SystemFeedbackViewModel internal constructor(
    private val clock: SystemFeedbackClock,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(SystemFeedbackUiState())
    val uiState: StateFlow<SystemFeedbackUiState> = mutableUiState.asStateFlow()
    /**
     * This is the highest id accepted so far, and nothing resets it, so an id seen before a
     * dismiss or fence stays rejected.
     */
    private var latestPresentationId = 0L

    constructor() : this(
        SystemFeedbackClock(SystemClock::elapsedRealtime),
    )

    fun announceAccessibilityState(command: MatrixXFeedbackCommand): Boolean {
        // Commands that are not newer than the last presented one are ignored.
        if (command.presentationId <= latestPresentationId) {
            return false
        }
        // Example: after id 5, a command with id 3 or 5 returns false, while id 7 replaces
        // whatever is shown, even mid-dismiss.
        latestPresentationId = command.presentationId
        val duration = MatrixXFeedbackMotionPolicy.durationMillis(
            transition = MatrixXFeedbackTransition.APPEAR,
            reducedMotion = command.reducedMotion,
        )
        // Other origins still show feedback but queue no haptic.
        val shouldEmitHaptic = command.hapticEligible && command.origin == MatrixXFeedbackOrigin.USER_ACTION
        // Builds a fresh state rather than a copy, so nothing from the previous presentation
        // carries over. A zero duration marks the appearance complete at once.
        mutableUiState.value = SystemFeedbackUiState(
            presentationId = command.presentationId,
            event = command.event,
            announcementKey = command.announcementKey,
            hapticKey = command.hapticKey,
            reducedMotion = command.reducedMotion,
            visible = true,
            transition = MatrixXFeedbackTransition.APPEAR,
            transitionDurationMillis = duration,
            transitionComplete = duration == 0L,
            transitionStartedAtMillis = clock.nowMillis(),
            pendingHapticPresentationId = command.presentationId.takeIf { shouldEmitHaptic },
            pendingFocusPresentationId = command.presentationId.takeIf { command.talkBackEnabled },
            focusTarget = "undo-feedback",
        )
        return true
    }

    fun dismiss(presentationId: Long): Boolean {
        val current = mutableUiState.value
        // A second dismiss during the exit transition fails because visible is already false.
        if (current.presentationId != presentationId || !current.visible) {
            return false
        }
        val duration = MatrixXFeedbackMotionPolicy.durationMillis(
            transition = MatrixXFeedbackTransition.DISMISS,
            reducedMotion = current.reducedMotion,
        )
        // With no dismiss motion the state resets straight away. Otherwise the content stays for
        // the exit while pending haptic and focus are dropped.
        mutableUiState.value = if (duration == 0L) {
            SystemFeedbackUiState()
        } else {
            current.copy(
                visible = false,
                transition = MatrixXFeedbackTransition.DISMISS,
                transitionDurationMillis = duration,
                transitionComplete = false,
                transitionStartedAtMillis = clock.nowMillis(),
                pendingHapticPresentationId = null,
                pendingFocusPresentationId = null,
            )
        }
        return true
    }

    fun completeTransition(
        presentationId: Long,
        transition: MatrixXFeedbackTransition,
    ): Boolean {
        val current = mutableUiState.value
        // Rejects callbacks for another presentation, for a replaced transition (an APPEAR
        // callback after dismiss began), or for one already finished.
        if (
            current.presentationId != presentationId ||
            current.transition != transition ||
            current.transitionComplete
        ) {
            return false
        }
        val elapsed = (clock.nowMillis() - current.transitionStartedAtMillis).coerceAtLeast(0L)
        // Early callbacks change nothing, and the caller has to try again later.
        if (!MatrixXFeedbackMotionPolicy.isComplete(
                transition = transition,
                reducedMotion = current.reducedMotion,
                elapsedMillis = elapsed,
            )
        ) {
            return false
        }
        mutableUiState.value = when (transition) {
            MatrixXFeedbackTransition.APPEAR -> current.copy(transitionComplete = true)
            MatrixXFeedbackTransition.DISMISS -> SystemFeedbackUiState()
        }
        return true
    }

    fun consumeHaptic(presentationId: Long): Boolean {
        val current = mutableUiState.value
        // Matching on the id keeps an older presentation from clearing a newer one's flag. Repeat
        // calls return false.
        if (current.pendingHapticPresentationId != presentationId) {
            return false
        }
        mutableUiState.value = current.copy(pendingHapticPresentationId = null)
        return true
    }

    fun consumeFocus(presentationId: Long): Boolean {
        val current = mutableUiState.value
        if (current.pendingFocusPresentationId != presentationId) {
            return false
        }
        mutableUiState.value = current.copy(pendingFocusPresentationId = null)
        return true
    }

    /**
     * Resets the state with no id check and skips any exit animation.
     */
    fun clearForNavigationFence() {
        mutableUiState.value = SystemFeedbackUiState()
    }
}
