/*
 * Names the two push writes; claimNext fences only REGISTER targets as uncertain.
 */
package tech.pelmevex.matrixxchat.core.push

enum class PushBindingActionType {
    REGISTER,
    UNREGISTER,
}
