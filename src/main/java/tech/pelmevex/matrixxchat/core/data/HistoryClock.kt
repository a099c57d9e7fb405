/*
 * Supplies wall-clock milliseconds and is OfflineFirstHistoryLoader's default time source.
 */
package tech.pelmevex.matrixxchat.core.data

internal object HistoryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
