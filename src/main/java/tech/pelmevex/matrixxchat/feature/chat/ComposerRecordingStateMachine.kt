/*
 * Advances a composer recording draft through IDLE, HOLDING, CANCEL_ARMED, LOCKED and PAUSED as
 * pure functions: each takes the current draft and returns a transition, and returns the draft
 * unchanged when the step does not apply to its state. The caller holds the state and must feed
 * each returned draft into the next call. A hold can be armed for cancel by sliding, locked, then
 * paused and resumed. Release and cancel end it, and flags on the transition tell the caller that
 * a cancellation was committed or that sending is blocked.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState

internal object ComposerRecordingStateMachine {
    /**
     * Only an IDLE draft starts, taking the given id; a repeated start keeps the existing draft
     * and its id.
     */
    fun start(current: ComposerRecordingDraft, recordingDraftId: String): ComposerRecordingTransition =
        if (current.state == ComposerRecordingState.IDLE) {
            ComposerRecordingTransition(
                ComposerRecordingDraft(
                    ComposerRecordingState.HOLDING,
                    recordingDraftId,
                ),
            )
        } else {
            ComposerRecordingTransition(current)
        }

    fun setCancelArmed(
        current: ComposerRecordingDraft,
        armed: Boolean,
    ): ComposerRecordingTransition {
        // Arming only toggles between HOLDING and CANCEL_ARMED; LOCKED, PAUSED and IDLE drafts
        // keep their state.
        val next = when (current.state) {
            ComposerRecordingState.HOLDING ->
                if (armed) ComposerRecordingState.CANCEL_ARMED else current.state
            ComposerRecordingState.CANCEL_ARMED ->
                if (armed) current.state else ComposerRecordingState.HOLDING
            else -> current.state
        }
        return ComposerRecordingTransition(current.copy(state = next))
    }

    /**
     * Only a HOLDING draft locks, so an armed draft must be disarmed before it can lock.
     */
    fun lock(current: ComposerRecordingDraft): ComposerRecordingTransition =
        when (current.state) {
            ComposerRecordingState.HOLDING ->
                ComposerRecordingTransition(current.copy(state = ComposerRecordingState.LOCKED))
            else -> ComposerRecordingTransition(current)
        }

    fun pause(current: ComposerRecordingDraft): ComposerRecordingTransition =
        when (current.state) {
            ComposerRecordingState.LOCKED ->
                ComposerRecordingTransition(current.copy(state = ComposerRecordingState.PAUSED))
            else -> ComposerRecordingTransition(current)
        }

    fun resume(current: ComposerRecordingDraft): ComposerRecordingTransition =
        when (current.state) {
            ComposerRecordingState.PAUSED ->
                ComposerRecordingTransition(current.copy(state = ComposerRecordingState.LOCKED))
            else -> ComposerRecordingTransition(current)
        }

    /**
     * Every state is listed so that adding a new recording state fails to compile here until its
     * interruption behaviour is chosen.
     */
    fun pauseForInterruption(current: ComposerRecordingDraft): ComposerRecordingTransition =
        when (current.state) {
            ComposerRecordingState.HOLDING,
            ComposerRecordingState.CANCEL_ARMED,
            ComposerRecordingState.LOCKED ->
                ComposerRecordingTransition(current.copy(state = ComposerRecordingState.PAUSED))
            ComposerRecordingState.IDLE,
            ComposerRecordingState.PAUSED -> ComposerRecordingTransition(current)
        }

    /**
     * Letting go while HOLDING pauses the draft and blocks sending; letting go while CANCEL_ARMED
     * resets to a default draft and commits the cancel; LOCKED and PAUSED are unaffected.
     */
    fun release(current: ComposerRecordingDraft): ComposerRecordingTransition =
        when (current.state) {
            ComposerRecordingState.HOLDING ->
                ComposerRecordingTransition(
                    draft = current.copy(state = ComposerRecordingState.PAUSED),
                    sendBlocked = true,
                )
            ComposerRecordingState.CANCEL_ARMED ->
                ComposerRecordingTransition(
                    draft = ComposerRecordingDraft(),
                    cancellationCommitted = true,
                )
            else -> ComposerRecordingTransition(current)
        }

    /**
     * Any non-IDLE draft, even a locked or paused one, is replaced by a default draft.
     */
    fun cancel(current: ComposerRecordingDraft): ComposerRecordingTransition =
        if (current.state == ComposerRecordingState.IDLE) {
            ComposerRecordingTransition(current)
        } else {
            ComposerRecordingTransition(
                draft = ComposerRecordingDraft(),
                cancellationCommitted = true,
            )
        }
}
