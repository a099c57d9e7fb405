package tech.pelmevex.matrixxchat.core.crypto

/**
 * Supplies the epoch milliseconds a stored-device signature is stamped with.
 */
fun interface StoredDeviceSigningTimestampSource {
    /**
     * Being a fun interface, it can be supplied as a lambda, for example a fixed clock.
     */
    fun currentTimeMillis(): Long
}
