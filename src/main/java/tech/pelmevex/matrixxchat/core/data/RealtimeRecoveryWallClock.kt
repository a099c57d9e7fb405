/*
 * Gives wall-clock epoch milliseconds as a plain () -> Long, so a clock can be passed in as a
 * function.
 */
package tech.pelmevex.matrixxchat.core.data

internal object RealtimeRecoveryWallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
