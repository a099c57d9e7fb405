/*
 * Animation phases that MatrixXFeedbackMotionPolicy gives durations for: appear and dismiss.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public enum class MatrixXFeedbackTransition {
    APPEAR,
    DISMISS,
}
