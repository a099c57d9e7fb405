/*
 * Enumerates push providers, of which FCM is the only value.
 */
package tech.pelmevex.matrixxchat.core.push

enum class PushProvider {
    FCM,
}
