/*
 * One suspending yes-or-no check, so callers must invoke it from a coroutine.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeRuntimeGate {
    suspend fun enabled(): Boolean
}
