/*
 * Adapts an in-memory access token store into a String-to-Unit function that forwards each token
 * to update.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore

internal class AccessTokenStoreUpdater(
    private val store: InMemoryAccessTokenStore,
) : (String) -> Unit {
    override fun invoke(token: String) {
        store.update(token)
    }
}
