/*
 * Requests audio focus with a callback for focus loss, reports success, and abandons focus.
 */
package tech.pelmevex.matrixxchat.session

interface VoiceRecordingAudioFocus {
    fun request(onLoss: () -> Unit): Boolean

    fun abandon()
}
