/*
 * Single-method contract mapping a feedback command to a dispatch result.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public fun interface MatrixXFeedbackDispatcher {
    public fun dispatch(
        command: MatrixXFeedbackCommand,
    ): MatrixXFeedbackDispatchResult
}
