/*
 * Interruption causes that VoiceRecorderEvent.Interrupted carries alongside a snapshot.
 */
package tech.pelmevex.matrixxchat.core.data

enum class VoiceRecordingInterruption {
    APP_BACKGROUND,
    AUDIO_FOCUS_LOSS,
}
