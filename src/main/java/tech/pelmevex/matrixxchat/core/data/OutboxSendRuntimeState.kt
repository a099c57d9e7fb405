/*
 * Lists three outbox send runtime states, one of which waits on status capability.
 */
package tech.pelmevex.matrixxchat.core.data

enum class OutboxSendRuntimeState {
    DISABLED,
    WAITING_FOR_STATUS_CAPABILITY,
    ENABLED,
}
