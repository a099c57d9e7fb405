/*
 * Suspending yes-or-no gate on whether maintenance may run now.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeMaintenanceEligibility {
    suspend fun eligible(): Boolean
}
