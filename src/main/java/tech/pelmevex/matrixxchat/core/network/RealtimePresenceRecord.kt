/*
 * Holds one user's online flag and its timestamp, counted in seconds.
 */
package tech.pelmevex.matrixxchat.core.network

data class RealtimePresenceRecord(
    val userId: Long,
    val online: Boolean,
    val timestampSeconds: Long,
)
