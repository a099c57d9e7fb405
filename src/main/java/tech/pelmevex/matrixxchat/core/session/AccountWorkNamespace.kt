package tech.pelmevex.matrixxchat.core.session

import tech.pelmevex.matrixxchat.core.common.sha256

/**
 * Names for per-account background work. Tags carry the SHA-256 of the account id, never the id.
 */
object AccountWorkNamespace {
    /**
     * Hashing keeps the raw account id out of every tag and unique work name.
     */
    fun tag(accountId: AccountId): String = "matrix-x-chat:account:${accountId.value.sha256()}"

    fun uniqueWorkName(accountId: AccountId, operation: String): String = "${tag(accountId)}:$operation"
}
