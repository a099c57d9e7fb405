/*
 * Supplies the current system time in epoch milliseconds as a callable function.
 */
package tech.pelmevex.matrixxchat.core.data

internal object OutboxWallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
