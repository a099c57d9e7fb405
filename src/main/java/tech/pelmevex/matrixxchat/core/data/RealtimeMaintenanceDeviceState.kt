/*
 * Holds the device readings that RealtimeMaintenanceEligibilityPolicy.allows checks: null storage
 * makes it refuse, while null battery leaves charging as the only pass.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeMaintenanceDeviceState(
    val charging: Boolean,
    val batteryPercent: Int?,
    val availableStorageBytes: Long?,
    val totalStorageBytes: Long?,
    val appVisible: Boolean,
)
