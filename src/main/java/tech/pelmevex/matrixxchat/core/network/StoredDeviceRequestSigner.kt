/*
 * Turns a StoredDeviceSigningRequest into a StoredDeviceSignature through one method, so a lambda
 * can implement it. @Throws declares the three checked exceptions so that Java callers must handle
 * them.
 */
package tech.pelmevex.matrixxchat.core.network

import java.security.NoSuchAlgorithmException
import kotlin.Throws
import tech.pelmevex.matrixxchat.core.crypto.InvalidStoredDeviceSigningRequestException
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceSignerClosedException

fun interface StoredDeviceRequestSigner {
    @Throws(
        NoSuchAlgorithmException::class,
        InvalidStoredDeviceSigningRequestException::class,
        StoredDeviceSignerClosedException::class,
    )
    fun sign(request: StoredDeviceSigningRequest): StoredDeviceSignature
}
