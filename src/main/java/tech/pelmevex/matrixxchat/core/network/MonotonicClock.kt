/*
 * Interface supplying elapsed real time in milliseconds through a single method.
 */
package tech.pelmevex.matrixxchat.core.network

interface MonotonicClock {
    fun elapsedRealtimeMillis(): Long
}
