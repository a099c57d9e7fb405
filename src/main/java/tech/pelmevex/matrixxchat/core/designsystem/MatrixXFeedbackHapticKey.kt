/*
 * Haptic pattern keys; only an action confirmation key exists.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public enum class MatrixXFeedbackHapticKey {
    ACTION_CONFIRMATION,
}
