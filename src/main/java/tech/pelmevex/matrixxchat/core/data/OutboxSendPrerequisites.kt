/*
 * Bundles three conditions for outbox sending; ready is true only when all three hold, so any
 * single false blocks it.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxSendPrerequisites(
    val buildEnabled: Boolean,
    val trustedAccountIdentityAvailable: Boolean,
    val registeredDeviceSignerAvailable: Boolean,
) {
    val ready: Boolean
        get() = buildEnabled && trustedAccountIdentityAvailable && registeredDeviceSignerAvailable
}
