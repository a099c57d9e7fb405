/*
 * Fetches the current device state on every call and returns whether the policy allows it. Unless
 * another policy is given, a default one is used.
 */
package tech.pelmevex.matrixxchat.core.data

class DeviceStateRealtimeMaintenanceEligibility(
    private val stateProvider: suspend () -> RealtimeMaintenanceDeviceState,
    private val policy: RealtimeMaintenanceEligibilityPolicy = RealtimeMaintenanceEligibilityPolicy(),
) : RealtimeMaintenanceEligibility {
    override suspend fun eligible(): Boolean = policy.allows(stateProvider())
}
