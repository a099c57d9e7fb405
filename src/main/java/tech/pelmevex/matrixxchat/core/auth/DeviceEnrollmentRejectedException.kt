/*
 * Raised when a server envelope has a nonzero code; it keeps the operation label and that code.
 */
package tech.pelmevex.matrixxchat.core.auth

import java.io.IOException

class DeviceEnrollmentRejectedException(
    val operation: String,
    val envelopeCode: Int,
) : IOException(
    "Device enrollment request was rejected: operation=$operation code=$envelopeCode",
)
