/*
 * Reports a stored device signature problem as an IOException.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

class InvalidStoredDeviceSignatureException(message: String) : IOException(message)
