/*
 * Holds the current access token in an atomic reference, so threads read one consistent value.
 */
package tech.pelmevex.matrixxchat.core.network

import java.util.concurrent.atomic.AtomicReference

class InMemoryAccessTokenStore : AccessTokenProvider {
    private val token = AtomicReference<String?>(null)

    override fun accessToken(): String? = token.get()

    fun update(value: String?) {
        // Null, empty or whitespace-only input clears the token.
        token.set(value?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun clear() {
        token.set(null)
    }
}
