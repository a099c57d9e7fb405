/*
 * I/O failure raised when a server enrollment response is missing data or has unexpected values.
 */
package tech.pelmevex.matrixxchat.core.auth

import java.io.IOException

class DeviceEnrollmentContractException(
    message: String,
) : IOException(message)
