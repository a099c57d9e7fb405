/*
 * Holds one in-flight refresh attempt: the journal coordinates it was issued under, and the token
 * stored as bytes that consumeToken hands out at most once and wipes, or that close wipes.
 */
package tech.pelmevex.matrixxchat.core.session

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class DurableRefreshClaim internal constructor(
    internal val accountId: AccountId,
    internal val binding: RefreshSessionBinding,
    val family: RefreshTokenFamily,
    internal val generation: Long,
    internal val attemptId: UUID,
    val trustedUid: Long,
    token: String
) : AutoCloseable {
    private val tokenBytes = AtomicReference<ByteArray?>(token.toByteArray(Charsets.UTF_8))

    fun <T> consumeToken(block: (String) -> T): T {
        // Because getAndSet(null) empties the slot, a second call or a call after close fails
        // instead of reusing the token.
        val bytes = tokenBytes.getAndSet(null) ?: error("Refresh claim credential unavailable")
        return try {
            block(bytes.toString(Charsets.UTF_8))
        } finally {
            bytes.fill(0)
        }
    }

    override fun close() {
        tokenBytes.getAndSet(null)?.fill(0)
    }

    override fun toString(): String = "DurableRefreshClaim(REDACTED)"
}
