/*
 * Holds one device's Ed25519 seed in a private array that readers reach only through
 * usePrivateSeed, which hands out a short-lived copy and zeroes it afterwards; the public key and
 * the vault bytes are both derived this way. Instances come from generate, which draws a fresh
 * seed from SecureRandom, or from decode, which parses the layout written by encodeForVault. Both
 * apply the same device-id rule. A lock on the instance orders copying against close, and after
 * close every seed use throws IllegalStateException.
 */
package tech.pelmevex.matrixxchat.core.crypto

import java.security.SecureRandom
import java.util.UUID
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * A device id with its Ed25519 private seed. The seed never leaves this object except as a
 * zeroed-after-use copy or the encoded vault form; closing zeroes it.
 */
class StoredDeviceKeyMaterial private constructor(
    val deviceId: String,
    privateSeed: ByteArray,
) : AutoCloseable {
    /**
     * Null marks a closed instance. The constructor copies its argument, so generate and decode
     * can zero their own arrays afterwards.
     */
    private var privateSeedBytes: ByteArray? = privateSeed.copyOf()

    /**
     * The lock covers only the copy, so a close during block leaves that copy intact. The copy is
     * zeroed when block returns or throws, so block must not keep a reference to it.
     */
    fun <T> usePrivateSeed(block: (ByteArray) -> T): T {
        val copy = synchronized(this) {
            checkNotNull(privateSeedBytes) { "Stored-device key material is closed" }.copyOf()
        }
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    fun publicKeyHex(): String = usePrivateSeed { seed ->
        val publicKey = ByteArray(Ed25519.PUBLIC_KEY_SIZE)
        Ed25519.generatePublicKey(seed, 0, publicKey, 0)
        publicKey.toLowerHex()
    }

    /** Vault form: format version, 32-byte seed, then the UTF-8 device id. */
    fun encodeForVault(): ByteArray = usePrivateSeed { seed ->
        val id = deviceId.toByteArray(Charsets.UTF_8)
        // A 36-character UUID id gives 1 + 32 + 36 = 69 bytes.
        byteArrayOf(VAULT_FORMAT_VERSION) + seed + id
    }

    /**
     * A second close finds null and does nothing.
     */
    override fun close() {
        synchronized(this) {
            privateSeedBytes?.fill(0)
            privateSeedBytes = null
        }
    }

    override fun toString(): String = "StoredDeviceKeyMaterial(deviceId=$deviceId, privateSeed=REDACTED)"

    companion object {
        private const val VAULT_FORMAT_VERSION: Byte = 1
        private const val MAX_DEVICE_ID_BYTES = 128

        fun generate(deviceId: String = UUID.randomUUID().toString()): StoredDeviceKeyMaterial {
            requireValidDeviceId(deviceId)
            val seed = ByteArray(Ed25519.SECRET_KEY_SIZE)
            Ed25519.generatePrivateKey(SecureRandom(), seed)
            try {
                return StoredDeviceKeyMaterial(deviceId, seed)
            } finally {
                seed.fill(0)
            }
        }

        fun decode(encoded: ByteArray): StoredDeviceKeyMaterial =
            try {
                // More than 33 bytes are required, so the id takes at least one. Any
                // IllegalArgumentException, including the one from the id check, is rethrown as
                // InvalidStoredDeviceKeyMaterialException. The caller's encoded array is left as
                // it is.
                require(encoded.size > 1 + Ed25519.SECRET_KEY_SIZE && encoded[0] == VAULT_FORMAT_VERSION) {
                    "Unsupported stored-device key material"
                }
                val seed = encoded.copyOfRange(1, 1 + Ed25519.SECRET_KEY_SIZE)
                try {
                    val deviceId = encoded.copyOfRange(1 + Ed25519.SECRET_KEY_SIZE, encoded.size)
                        .toString(Charsets.UTF_8)
                    requireValidDeviceId(deviceId)
                    StoredDeviceKeyMaterial(deviceId, seed)
                } finally {
                    seed.fill(0)
                }
            } catch (failure: IllegalArgumentException) {
                throw InvalidStoredDeviceKeyMaterialException(failure)
            }

        /**
         * A valid id has no leading or trailing whitespace, 1 to 128 UTF-8 bytes and no control
         * characters.
         */
        private fun requireValidDeviceId(deviceId: String) {
            require(
                deviceId == deviceId.trim() &&
                    deviceId.toByteArray(Charsets.UTF_8).size in 1..MAX_DEVICE_ID_BYTES &&
                    deviceId.none(Char::isISOControl),
            ) { "Stored-device id is invalid" }
        }
    }
}
