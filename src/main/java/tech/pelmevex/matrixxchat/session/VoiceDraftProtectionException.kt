/*
 * Wraps a protection failure kind in an IOException.
 */
package tech.pelmevex.matrixxchat.session

import java.io.IOException

/**
 * The message ends in the lowercase kind, for example key_unavailable.
 */
class VoiceDraftProtectionException(
    val failure: VoiceDraftProtectionFailure,
    cause: Throwable? = null
) : IOException("Voice draft protection failed: ${failure.name.lowercase()}", cause)
