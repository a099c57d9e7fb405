/*
 * Opens an account's session resource; the access token may be null.
 */
package tech.pelmevex.matrixxchat.core.session

fun interface AccountSessionResourceFactory<R : AccountSessionResource> {
    suspend fun open(accountId: AccountId, accessToken: SessionAccessToken?): R
}
