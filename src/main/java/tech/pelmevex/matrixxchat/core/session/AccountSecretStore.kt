package tech.pelmevex.matrixxchat.core.session

/**
 * Keeps one encrypted vault entry per account; it never sees plaintext.
 */
interface AccountSecretStore {
    /**
     * Returns the stored ciphertext, or null when the account has no entry.
     */
    suspend fun read(accountId: String): ByteArray?

    suspend fun write(accountId: String, ciphertext: ByteArray)

    suspend fun delete(accountId: String)
}
