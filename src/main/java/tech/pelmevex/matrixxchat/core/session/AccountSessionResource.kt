package tech.pelmevex.matrixxchat.core.session

/**
 * A per-account resource the session manager publishes while its account is active.
 */
interface AccountSessionResource {
    val accountId: AccountId

    /**
     * Tokens arriving after open come here; open itself may have received none.
     */
    suspend fun updateAccessToken(accessToken: SessionAccessToken)

    suspend fun onActivated()

    suspend fun close()
}
