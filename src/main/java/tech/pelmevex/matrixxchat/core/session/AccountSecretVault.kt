package tech.pelmevex.matrixxchat.core.session

/**
 * Per-account store of long-lived secrets. Returned secrets belong to the caller, who closes them.
 */
interface AccountSecretVault {
    suspend fun write(accountId: AccountId, secrets: AccountLongLivedSecrets)

    /**
     * Null when nothing is stored; a returned value is the caller's to close.
     */
    suspend fun read(accountId: AccountId): AccountLongLivedSecrets?

    suspend fun update(accountId: AccountId, transform: (AccountLongLivedSecrets?) -> AccountLongLivedSecrets)

    suspend fun clear(accountId: AccountId)
}
