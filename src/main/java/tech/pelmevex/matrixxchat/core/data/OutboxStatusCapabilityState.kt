/*
 * Lists outbox status capability states, keeping UNKNOWN apart from DISABLED.
 */
package tech.pelmevex.matrixxchat.core.data

enum class OutboxStatusCapabilityState {
    UNKNOWN,
    DISABLED,
    ENABLED,
}
