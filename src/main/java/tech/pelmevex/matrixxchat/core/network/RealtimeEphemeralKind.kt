/*
 * Tells typing frames apart from presence frames in ephemeral realtime traffic.
 */
package tech.pelmevex.matrixxchat.core.network

enum class RealtimeEphemeralKind {
    TYPING,
    PRESENCE,
}
