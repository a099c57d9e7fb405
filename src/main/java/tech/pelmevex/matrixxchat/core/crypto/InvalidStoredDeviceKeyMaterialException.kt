/*
 * IOException for stored-device key material that cannot be used, keeping the underlying cause.
 */
package tech.pelmevex.matrixxchat.core.crypto

import java.io.IOException

class InvalidStoredDeviceKeyMaterialException(
    cause: Throwable,
) : IOException("Stored-device key material is unavailable", cause)
