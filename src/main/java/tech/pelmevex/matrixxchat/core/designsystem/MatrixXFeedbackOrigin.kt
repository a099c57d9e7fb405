/*
 * Where a feedback command came from: user action or system.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public enum class MatrixXFeedbackOrigin {
    USER_ACTION,
    SYSTEM,
}
