/*
 * Decides whether device readings permit maintenance. The battery must be charging or at or above
 * a threshold, free storage must clear both a byte floor and a percentage floor, and by default
 * the app must not be visible. The init block checks the thresholds once, so allows can compare
 * them directly.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeMaintenanceEligibilityPolicy(
    val minimumBatteryPercent: Int = 50,
    val minimumAvailableStorageBytes: Long = 256L * 1024L * 1024L,
    val minimumAvailableStoragePercent: Int = 5,
    val requireAppBackground: Boolean = true,
) {
    init {
        require(minimumBatteryPercent in 1..100) {
            "Realtime maintenance battery threshold must be between 1 and 100"
        }
        require(minimumAvailableStorageBytes > 0) {
            "Realtime maintenance storage threshold must be positive"
        }
        require(minimumAvailableStoragePercent in 1..100) {
            "Realtime maintenance storage percentage must be between 1 and 100"
        }
    }

    fun allows(state: RealtimeMaintenanceDeviceState): Boolean {
        // A reading outside 0..100 counts as missing, so only charging can then pass the battery
        // check.
        val battery = state.batteryPercent?.takeIf { it in 0..100 }
        val batteryReady = state.charging || (battery != null && battery >= minimumBatteryPercent)
        val availableStorage = state.availableStorageBytes?.takeIf { it >= 0L } ?: return false
        val totalStorage = state.totalStorageBytes?.takeIf { it > 0L } ?: return false
        // Free space above total is inconsistent and is refused.
        if (availableStorage > totalStorage) return false
        // With defaults, 300 MiB free of 4 GiB passes (about 7.3%), but 300 MiB of 8 GiB fails
        // (about 3.7%).
        val storageReady = availableStorage >= minimumAvailableStorageBytes &&
            availableStorage.toDouble() / totalStorage >= minimumAvailableStoragePercent / 100.0
        val foregroundReady = !requireAppBackground || !state.appVisible
        return batteryReady && storageReady && foregroundReady
    }
}
