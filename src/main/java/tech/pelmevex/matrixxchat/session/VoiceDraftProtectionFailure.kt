/*
 * Lists the failure kinds that a VoiceDraftProtectionException can carry.
 */
package tech.pelmevex.matrixxchat.session

enum class VoiceDraftProtectionFailure {
    KEY_UNAVAILABLE,
    AUTHENTICATION_FAILED,
    MALFORMED_ENVELOPE,
    SOURCE_CHANGED,
    IO_FAILURE
}
