/*
 * Supplies signing timestamps to the signer from ServerClock.now() as epoch milliseconds.
 */
package tech.pelmevex.matrixxchat.core.crypto

import tech.pelmevex.matrixxchat.core.network.ServerClock

class ServerClockSigningTimestampSource(
    private val serverClock: ServerClock,
) : StoredDeviceSigningTimestampSource {
    override fun currentTimeMillis(): Long = serverClock.now().epochMillis
}
