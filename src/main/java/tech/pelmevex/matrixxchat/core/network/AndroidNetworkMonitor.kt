/*
 * Turns Android default-network callbacks into a flow of NetworkState, emitting the current state
 * first and then every change until the collector stops.
 */
package tech.pelmevex.matrixxchat.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.model.NetworkState

/** Follows the default network through ConnectivityManager. */
class AndroidNetworkMonitor(
    context: Context,
) : NetworkMonitor {
    /**
     * Construction fails if the system returns no ConnectivityManager.
     */
    private val connectivityManager =
        checkNotNull(context.applicationContext.getSystemService(ConnectivityManager::class.java))

    /**
     * Each collector registers its own callback; conflate keeps only the newest state for a slow
     * collector and distinctUntilChanged drops repeats, so two capability updates with equal flags
     * emit once.
     */
    override val state: Flow<NetworkState> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(capabilities.asNetworkState())
            }

            override fun onLost(network: Network) {
                // Loss reports OFFLINE at once; a network that takes over is reported by its next
                // capability change.
                trySend(OFFLINE)
            }
        }
        // The current default network is sent first, so a collector reading one value never waits.
        trySend(
            connectivityManager.activeNetwork
                ?.let(connectivityManager::getNetworkCapabilities)
                ?.asNetworkState()
                ?: OFFLINE,
        )
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters when collection is cancelled, so no callback outlives its flow.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.conflate().distinctUntilChanged()

    /**
     * Without INTERNET every other capability is ignored; otherwise metered and roaming are the
     * inverses of NOT_METERED and NOT_ROAMING.
     */
    private fun NetworkCapabilities.asNetworkState(): NetworkState =
        if (!hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            OFFLINE
        } else {
            NetworkState(
                state = ConnectionState.ONLINE,
                validated = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                metered = !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                roaming = !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
            )
        }

    private companion object {
        /**
         * Shared offline value; its other NetworkState fields keep their defaults.
         */
        val OFFLINE = NetworkState(state = ConnectionState.OFFLINE)
    }
}
