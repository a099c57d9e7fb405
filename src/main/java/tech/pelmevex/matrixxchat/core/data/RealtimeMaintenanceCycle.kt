/*
 * Describes the loop's next step: wait the given milliseconds, or stop.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface RealtimeMaintenanceCycle {
    data class Delay(val millis: Long) : RealtimeMaintenanceCycle
    data object Stop : RealtimeMaintenanceCycle
}
