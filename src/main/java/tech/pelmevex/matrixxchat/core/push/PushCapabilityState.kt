/*
 * Three-valued capability state, with UNKNOWN beside ENABLED and DISABLED.
 */
package tech.pelmevex.matrixxchat.core.push

enum class PushCapabilityState {
    ENABLED,
    DISABLED,
    UNKNOWN,
}
