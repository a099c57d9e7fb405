/*
 * Signs POST requests for a stored device with Ed25519. A companion factory builds the signer from
 * StoredDeviceKeyMaterial and fixes its endpoint table: the enrollment table or the
 * registered-device table. Each sign call validates the request against that table and takes a
 * strictly increasing timestamp. It then concatenates the timestamp, the hex MD5 of the access
 * token and the raw body, and signs the hex MD5 of that payload. Signing and close share the
 * instance lock; close wipes the seed, and every scratch buffer is zeroed whether signing succeeds
 * or throws.
 */
package tech.pelmevex.matrixxchat.core.crypto

import kotlin.math.max
import org.bouncycastle.math.ec.rfc8032.Ed25519
import tech.pelmevex.matrixxchat.core.network.SignatureReplayPolicy
import tech.pelmevex.matrixxchat.core.network.StoredDeviceRequestSigner
import tech.pelmevex.matrixxchat.core.network.StoredDeviceSignature
import tech.pelmevex.matrixxchat.core.network.StoredDeviceSigningRequest

class StoredDeviceEd25519Signer private constructor(
    private val deviceId: String,
    privateSeed: ByteArray,
    private val timestampSource: StoredDeviceSigningTimestampSource,
    private val signedEndpoints: Map<String, SignatureReplayPolicy>,
) : StoredDeviceRequestSigner,
    AutoCloseable {
    companion object {
        /** Builds a verified-device signer limited to the registered-device signed endpoints. */
        fun create(
            material: StoredDeviceKeyMaterial,
            timestampSource: StoredDeviceSigningTimestampSource,
        ): StoredDeviceEd25519Signer =
            material.usePrivateSeed { seed ->
                StoredDeviceEd25519Signer(
                    deviceId = material.deviceId,
                    privateSeed = seed,
                    timestampSource = timestampSource,
                    signedEndpoints = REGISTERED_DEVICE_SIGNED_ENDPOINTS,
                )
            }

        /** Builds a bootstrap signer limited to the device enrollment endpoints. */
        fun createForEnrollment(
            material: StoredDeviceKeyMaterial,
            timestampSource: StoredDeviceSigningTimestampSource,
        ): StoredDeviceEd25519Signer =
            material.usePrivateSeed { seed ->
                StoredDeviceEd25519Signer(
                    deviceId = material.deviceId,
                    privateSeed = seed,
                    timestampSource = timestampSource,
                    signedEndpoints = ENROLLMENT_SIGNED_ENDPOINTS,
                )
            }

        /** Builds a signer from encoded vault material, closing the decoded material afterwards. */
        fun fromVaultMaterial(
            encoded: ByteArray,
            timestampSource: StoredDeviceSigningTimestampSource,
        ): StoredDeviceEd25519Signer {
            // use closes the decoded material even if create throws; the signer keeps its own seed
            // copy, so closing the material does not affect it.
            val material = StoredDeviceKeyMaterial.decode(encoded)
            return material.use {
                create(
                    material = it,
                    timestampSource = timestampSource,
                )
            }
        }
    }

    /**
     * Copy taken at construction, so the material's buffer can be wiped independently; null after
     * close, which is how sign detects a closed signer.
     */
    private var privateSeedBytes: ByteArray? = privateSeed.copyOf()
    /**
     * Last timestamp handed out; nextTimestampMillis never returns a value at or below it.
     */
    private var lastTimestampMillis: Long = 0L

    /**
     * The lock serialises sign with close and with other sign calls, so two signatures from one
     * instance never share a timestamp.
     */
    override fun sign(request: StoredDeviceSigningRequest): StoredDeviceSignature = synchronized(this) {
        val privateSeed = privateSeedBytes ?: throw StoredDeviceSignerClosedException()
        // Validation runs before a timestamp is taken, so a rejected request does not advance
        // lastTimestampMillis.
        validateSigningRequest(request, signedEndpoints)
        val timestampMillis = nextTimestampMillis()
        val timestampBytes = timestampMillis.toString().toByteArray(Charsets.UTF_8)
        val accessTokenBytes = request.accessToken.toByteArray(Charsets.UTF_8)
        // The raw token bytes are zeroed as soon as they are digested, even if md5 throws.
        val accessTokenDigest = try {
            md5(accessTokenBytes)
        } finally {
            accessTokenBytes.fill(0)
        }
        val accessTokenDigestHex = accessTokenDigest.toLowerHex().toByteArray(Charsets.UTF_8)
        // Payload: timestamp + hex MD5 of the access token + raw body; Ed25519 signs the hex MD5 of it.
        val contractPayload = ByteArray(timestampBytes.size + accessTokenDigestHex.size + request.rawBody.size)
        val signature = ByteArray(Ed25519.SIGNATURE_SIZE)
        try {
            System.arraycopy(timestampBytes, 0, contractPayload, 0, timestampBytes.size)
            System.arraycopy(
                accessTokenDigestHex,
                0,
                contractPayload,
                timestampBytes.size,
                accessTokenDigestHex.size,
            )
            System.arraycopy(
                request.rawBody,
                0,
                contractPayload,
                timestampBytes.size + accessTokenDigestHex.size,
                request.rawBody.size,
            )
            val payloadDigest = md5(contractPayload)
            try {
                val payloadDigestHex = payloadDigest.toLowerHex().toByteArray(Charsets.UTF_8)
                try {
                    // The seed is read from offset 0 as the secret key; the signature buffer is
                    // Ed25519.SIGNATURE_SIZE (64) bytes, so signatureHex is 128 characters.
                    Ed25519.sign(
                        privateSeed,
                        0,
                        payloadDigestHex,
                        0,
                        payloadDigestHex.size,
                        signature,
                        0,
                    )
                    // The result holds only a hex string, so zeroing the signature buffer in the
                    // outer finally leaves it intact.
                    StoredDeviceSignature(
                        deviceId = deviceId,
                        timestampMillis = timestampMillis,
                        signatureHex = signature.toLowerHex(),
                    )
                } finally {
                    payloadDigestHex.fill(0)
                }
            } finally {
                payloadDigest.fill(0)
            }
        } finally {
            // Runs on success and on every exception path, so no intermediate derived from the
            // token or payload remains in memory.
            timestampBytes.fill(0)
            accessTokenDigest.fill(0)
            accessTokenDigestHex.fill(0)
            contractPayload.fill(0)
            signature.fill(0)
        }
    }

    /**
     * Repeat calls are harmless because the seed is already null; any later sign throws
     * StoredDeviceSignerClosedException.
     */
    override fun close() {
        synchronized(this) {
            privateSeedBytes?.fill(0)
            privateSeedBytes = null
            lastTimestampMillis = 0L
        }
    }

    /**
     * Keeps the device id and seed out of logs and debugger output.
     */
    override fun toString(): String = "StoredDeviceEd25519Signer(REDACTED)"

    /**
     * Called only from sign under the lock. Example: with last at 1000, a source reading of 1000
     * yields 1001, and a reading of 5000 yields 5000. A non-positive reading is refused, and so is
     * a last value of Long.MAX_VALUE, because adding 1 to it would overflow.
     */
    private fun nextTimestampMillis(): Long {
        val current = timestampSource.currentTimeMillis()
        if (current <= 0L || lastTimestampMillis == Long.MAX_VALUE) {
            throw InvalidStoredDeviceSigningRequestException("Signing timestamp is unavailable")
        }
        val next = max(current, lastTimestampMillis + 1L)
        lastTimestampMillis = next
        return next
    }
}
