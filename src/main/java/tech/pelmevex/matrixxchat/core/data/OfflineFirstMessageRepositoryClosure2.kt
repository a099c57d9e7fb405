package tech.pelmevex.matrixxchat.core.data

/** Clock that reads the current system time in milliseconds. */
internal object OfflineFirstMessageRepositoryClosure2 : Function0<Long> {
    /**
     * Wall-clock milliseconds since the Unix epoch, so the value can jump if the system clock
     * changes.
     */
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
