/*
 * Pairs an account id with a uid that must be positive; the private constructor leaves create as
 * the only way to build one, so the check always runs.
 */
package tech.pelmevex.matrixxchat.core.session

data class AuthenticatedAccountIdentity private constructor(
    val accountId: AccountId,
    val uid: Long
) {
    companion object {
        fun create(accountId: AccountId, uid: Long): AuthenticatedAccountIdentity {
            require(uid > 0L) { "Authenticated account UID must be positive" }
            return AuthenticatedAccountIdentity(accountId, uid)
        }
    }
}
