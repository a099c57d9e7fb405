/*
 * Holds three independent prerequisite flags and derives one combined readiness answer from them.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeRuntimePrerequisites(
    val buildEnabled: Boolean,
    val trustedAccountIdentityAvailable: Boolean,
    val registeredDeviceSignerAvailable: Boolean,
) {
    /**
     * Recomputed on each read; false as soon as any one flag is false.
     */
    val ready: Boolean
        get() = buildEnabled && trustedAccountIdentityAvailable && registeredDeviceSignerAvailable
}
