/*
 * Kinds of feedback event; only a message-action undo exists.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public enum class MatrixXFeedbackEvent {
    MESSAGE_ACTION_UNDONE,
}
