/*
 * Signals, as an IOException, that the stored-device request signer is unavailable.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

internal class MissingStoredDeviceSignerException : IOException("Stored-device request signer is unavailable")
