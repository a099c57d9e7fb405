/*
 * Holds validated timing and queue settings for the realtime transport, and construction throws
 * IllegalArgumentException when any init rule fails.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeTransportPolicy(
    val heartbeatIntervalMillis: Long = 10_000,
    val pongTimeoutMillis: Long = 30_000,
    val callbackQueueCapacity: Int = 16,
) {
    init {
        require(heartbeatIntervalMillis > 0) {
            "Realtime heartbeat interval must be positive"
        }
        // Equal values pass, so 10000 with 10000 is accepted, while 9999 with 10000 throws.
        require(pongTimeoutMillis >= heartbeatIntervalMillis) {
            "Realtime pong timeout must not be shorter than the heartbeat interval"
        }
        // The range is inclusive, so 1 and 64 pass while 0 and 65 throw; the defaults 10000, 30000
        // and 16 satisfy every rule.
        require(callbackQueueCapacity in 1..64) {
            "Realtime callback queue capacity must be between 1 and 64"
        }
    }
}
