/*
 * Holds two recorder helpers: engine release with any thrown Throwable discarded, and a mapping
 * from draft protection failures to recording failures.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure

internal fun VoiceRecordingEngine.releaseSafely() {
    runCatching { release() }
}

internal fun VoiceDraftProtectionException.asRecordingFailure(): VoiceRecordingFailure =
    when (failure) {
        // Authentication and envelope faults map to INVALID_OUTPUT; key, source and IO faults map
        // to STORAGE_UNAVAILABLE.
        VoiceDraftProtectionFailure.AUTHENTICATION_FAILED,
        VoiceDraftProtectionFailure.MALFORMED_ENVELOPE,
        -> VoiceRecordingFailure.INVALID_OUTPUT

        VoiceDraftProtectionFailure.KEY_UNAVAILABLE,
        VoiceDraftProtectionFailure.SOURCE_CHANGED,
        VoiceDraftProtectionFailure.IO_FAILURE,
        -> VoiceRecordingFailure.STORAGE_UNAVAILABLE
    }
