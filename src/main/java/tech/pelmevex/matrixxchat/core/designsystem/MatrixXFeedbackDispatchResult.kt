/*
 * Outcome of one dispatch; terminalForProducer is false only for UNAVAILABLE.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public enum class MatrixXFeedbackDispatchResult {
    ACCEPTED,
    STALE_OR_DUPLICATE,
    UNAVAILABLE,
    ;

    public val terminalForProducer: Boolean
        get() = this != UNAVAILABLE
}
