package tech.pelmevex.matrixxchat.core.network

import java.util.concurrent.atomic.AtomicReference

/** Single-use refresh capability; the token can be taken once and is cleared on close. */
sealed class SessionRefreshAttempt(
    internal val family: SessionTokenFamily,
    refreshToken: String,
    internal val expectedUid: Long? = null,
) : AutoCloseable {
    /**
     * The token is validated at construction, so an attempt never holds a malformed credential.
     */
    private val token = AtomicReference<String?>(validateRefreshToken(refreshToken))

    /**
     * getAndSet makes the take atomic: one caller gets the token, later calls and calls after
     * close get null.
     */
    internal fun takeToken(): String? = token.getAndSet(null)

    override fun close() {
        token.set(null)
    }

    final override fun toString(): String = "SessionRefreshAttempt(REDACTED)"
}
