/*
 * Ties a refresh token to the APPLICATION token family; instances come only from create, since the
 * constructor is private.
 */
package tech.pelmevex.matrixxchat.core.network

class ApplicationRefreshAttempt private constructor(applicationRefreshToken: String) : SessionRefreshAttempt(SessionTokenFamily.APPLICATION, applicationRefreshToken) {
    companion object {
        fun create(applicationRefreshToken: String): ApplicationRefreshAttempt = ApplicationRefreshAttempt(applicationRefreshToken)
    }
}
