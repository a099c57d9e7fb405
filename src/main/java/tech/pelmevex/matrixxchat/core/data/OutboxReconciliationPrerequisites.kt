/*
 * Groups three preconditions for outbox reconciliation; ready is true only when all three hold.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxReconciliationPrerequisites(
    val buildEnabled: Boolean,
    val trustedAccountIdentityAvailable: Boolean,
    val registeredDeviceSignerAvailable: Boolean
) {
    val ready: Boolean
        get() = buildEnabled && trustedAccountIdentityAvailable && registeredDeviceSignerAvailable
}
