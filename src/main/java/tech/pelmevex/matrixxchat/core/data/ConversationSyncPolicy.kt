/*
 * Validates sync page sizes and page and cycle budgets at construction, then picks a page size
 * from the network state.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.model.NetworkState

data class ConversationSyncPolicy(
    val regularPageLimit: Int = 100,
    val constrainedPageLimit: Int = 50,
    val maximumSnapshotPages: Int = 50,
    val maximumChangePages: Int = 50,
    val maximumSnapshotCycles: Int = 2,
) {
    init {
        require(regularPageLimit in 1..200) { "Regular page limit must be between 1 and 200" }
        // The constrained limit must not exceed the regular one, so constrained 50 with regular 40
        // throws IllegalArgumentException.
        require(constrainedPageLimit in 1..regularPageLimit) {
            "Constrained page limit must be between 1 and the regular page limit"
        }
        require(maximumSnapshotPages > 0) { "Snapshot page budget must be positive" }
        require(maximumChangePages > 0) { "Change page budget must be positive" }
        require(maximumSnapshotCycles > 0) { "Snapshot cycle budget must be positive" }
    }

    /**
     * Degraded, metered or roaming each selects the constrained limit on its own; with the
     * defaults, a metered connection gets 50 instead of 100.
     */
    fun pageLimit(networkState: NetworkState): Int =
        if (networkState.state == ConnectionState.DEGRADED || networkState.metered || networkState.roaming) {
            constrainedPageLimit
        } else {
            regularPageLimit
        }
}
