/*
 * Five categories into which an outbox send failure can be classified.
 */
package tech.pelmevex.matrixxchat.core.model

enum class OutboxFailureClass {
    NONE,
    RETRYABLE_NOT_COMMITTED,
    RESULT_UNKNOWN,
    PERMANENT,
    UNCLASSIFIED,
}
