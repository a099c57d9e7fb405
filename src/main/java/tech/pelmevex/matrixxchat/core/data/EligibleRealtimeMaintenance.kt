/*
 * A maintenance eligibility check that always reports realtime maintenance as eligible.
 */
package tech.pelmevex.matrixxchat.core.data

public object EligibleRealtimeMaintenance : RealtimeMaintenanceEligibility {
    override suspend fun eligible(): Boolean = true
}
