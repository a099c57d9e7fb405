package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

/**
 * Extends IOException so the realtime connection handles a broken frame contract like any
 * transport failure.
 */
class RealtimeContractViolationException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
