/*
 * Recording clock backed by SystemClock.elapsedRealtime: milliseconds since boot, counting deep
 * sleep.
 */
package tech.pelmevex.matrixxchat.session

import android.os.SystemClock

internal object ElapsedRealtimeVoiceRecordingClock : VoiceRecordingClock {
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
