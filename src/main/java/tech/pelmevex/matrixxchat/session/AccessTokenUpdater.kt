package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore

/**
 * Exposes only the store's update function, so holders can set the token without other store
 * access.
 */
private fun InMemoryAccessTokenStore.updater(): (String) -> Unit =
    ::update
