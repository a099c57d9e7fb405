/*
 * Decides whether realtime maintenance may run by taking a snapshot of charging state, battery
 * level, storage for the app files directory and process visibility, and handing that snapshot to
 * DeviceStateRealtimeMaintenanceEligibility, which makes the decision. currentState is passed to
 * the delegate as a function, so device state is read whenever the delegate asks for it. Each
 * probe is wrapped in runCatching, so a failing system call yields a fixed fallback instead of an
 * exception.
 */
package tech.pelmevex.matrixxchat.session

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.StatFs
import tech.pelmevex.matrixxchat.core.data.DeviceStateRealtimeMaintenanceEligibility
import tech.pelmevex.matrixxchat.core.data.RealtimeMaintenanceDeviceState
import tech.pelmevex.matrixxchat.core.data.RealtimeMaintenanceEligibility

class AndroidRealtimeMaintenanceEligibility(context: Context) : RealtimeMaintenanceEligibility {
    private val applicationContext = context.applicationContext
    private val delegate = DeviceStateRealtimeMaintenanceEligibility(::currentState)

    override suspend fun eligible(): Boolean = delegate.eligible()

    private fun currentState(): RealtimeMaintenanceDeviceState {
        val batteryManager = applicationContext.getSystemService(BatteryManager::class.java)
        // A missing BatteryManager or a failed read counts as not charging.
        val charging = runCatching { batteryManager?.isCharging == true }.getOrDefault(false)
        // Readings outside 0..100, a missing service or a failure all become null.
        val batteryPercent = runCatching {
            batteryManager?.getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY,
            )?.takeIf { it in 0..100 }
        }.getOrNull()
        // Available and total bytes are read from one StatFs, so both are null together when it
        // fails.
        val storage = runCatching {
            val stat = StatFs(applicationContext.filesDir.absolutePath)
            stat.availableBytes to stat.totalBytes
        }.getOrNull()
        val processInfo = ActivityManager.RunningAppProcessInfo()
        // Visible or foreground processes count as visible; unknown state is treated as visible.
        val appVisible = runCatching {
            ActivityManager.getMyMemoryState(processInfo)
            // Lower importance values mean more important, so foreground and visible processes
            // pass and anything less important does not.
            processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }.getOrDefault(true)
        return RealtimeMaintenanceDeviceState(
            charging = charging,
            batteryPercent = batteryPercent,
            availableStorageBytes = storage?.first,
            totalStorageBytes = storage?.second,
            appVisible = appVisible,
        )
    }
}
