package tech.pelmevex.matrixxchat.core.network

import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.model.NetworkState

/**
 * Emits the current connectivity first, then every change.
 */
interface NetworkMonitor {
    /**
     * Collectors can read the first value without waiting for a change.
     */
    val state: Flow<NetworkState>
}
