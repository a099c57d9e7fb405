/*
 * Represents each outcome of a session token refresh as a closed set that callers can match
 * exhaustively with when. The two rotated cases hold a new access and refresh token pair, and the
 * other three hold the token family plus, in two of them, a reason.
 */
package tech.pelmevex.matrixxchat.core.network

internal sealed interface SessionRefreshResult {
    class ApplicationRotated internal constructor(
        private val accessToken: String,
        private val refreshToken: String,
        val expiresInSeconds: Long,
    ) : SessionRefreshResult {
        /**
         * Keeps the tokens private, so they reach only this lambda; the block's result is returned
         * unchanged.
         */
        fun <T> useTokens(block: (accessToken: String, refreshToken: String) -> T): T =
            block(accessToken, refreshToken)

        /**
         * Returns a fixed string, so logging this result leaves out both tokens.
         */
        override fun toString(): String = "ApplicationRotated(REDACTED)"
    }

    class ImRotated internal constructor(
        private val accessToken: String,
        private val refreshToken: String,
        val uid: Long,
    ) : SessionRefreshResult {
        fun <T> useTokens(block: (accessToken: String, refreshToken: String) -> T): T =
            block(accessToken, refreshToken)

        override fun toString(): String = "ImRotated(REDACTED)"
    }

    data class ReauthenticationRequired(
        val family: SessionTokenFamily,
    ) : SessionRefreshResult

    data class NotDispatched(
        val family: SessionTokenFamily,
        val reason: RefreshNotDispatchedReason,
    ) : SessionRefreshResult

    data class OutcomeUnknown(
        val family: SessionTokenFamily,
        val reason: RefreshUnknownReason,
    ) : SessionRefreshResult
}
