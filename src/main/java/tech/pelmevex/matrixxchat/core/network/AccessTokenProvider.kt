package tech.pelmevex.matrixxchat.core.network

/**
 * Supplies the current IM access token, or null while the session holds none.
 */
interface AccessTokenProvider {
    /**
     * Null means there is no token to attach, not a failure.
     */
    fun accessToken(): String?
}
