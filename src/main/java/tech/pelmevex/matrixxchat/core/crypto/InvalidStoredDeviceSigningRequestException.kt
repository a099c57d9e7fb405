/*
 * IOException whose message explains why a stored-device signing request was refused.
 */
package tech.pelmevex.matrixxchat.core.crypto

import java.io.IOException

class InvalidStoredDeviceSigningRequestException(
    message: String,
) : IOException(message)
