/*
 * Reasons carried by Rejected results and Failed events when a voice recording operation does not
 * succeed.
 */
package tech.pelmevex.matrixxchat.core.data

enum class VoiceRecordingFailure {
    NO_ACTIVE_ACCOUNT,
    PERMISSION_REQUIRED,
    AUDIO_FOCUS_UNAVAILABLE,
    ACTIVE_RECORDING_CONFLICT,
    DRAFT_MISMATCH,
    INVALID_DRAFT_ID,
    ENCODER_UNAVAILABLE,
    STORAGE_UNAVAILABLE,
    STORAGE_QUOTA_EXCEEDED,
    INVALID_OUTPUT,
    UNKNOWN_LOCAL,
}
