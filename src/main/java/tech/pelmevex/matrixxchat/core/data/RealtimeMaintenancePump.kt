/*
 * Suspending entry point that runs maintenance work, taking no arguments and returning nothing.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeMaintenancePump {
    suspend fun maintain()
}
