/*
 * Declares a suspending source of the confirmed realtime cursor, which may be null.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeConfirmedCursorSource {
    suspend fun confirmedCursor(): Long?
}
