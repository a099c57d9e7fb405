package tech.pelmevex.matrixxchat.core.network

import android.os.SystemClock

/** Elapsed time since boot, including deep sleep. */
class AndroidMonotonicClock : MonotonicClock {
    /**
     * Unaffected by wall-clock changes, so intervals between readings stay valid; it restarts on
     * reboot.
     */
    override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
}
