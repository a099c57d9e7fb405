/*
 * An IOException whose fixed message says the stored-device signer is closed.
 */
package tech.pelmevex.matrixxchat.core.crypto

import java.io.IOException

class StoredDeviceSignerClosedException : IOException("Stored-device signer is closed")
