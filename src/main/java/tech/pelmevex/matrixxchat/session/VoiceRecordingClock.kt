/*
 * Lambda-implementable source of elapsed realtime values for recording.
 */
package tech.pelmevex.matrixxchat.session

fun interface VoiceRecordingClock {
    fun elapsedRealtime(): Long
}
