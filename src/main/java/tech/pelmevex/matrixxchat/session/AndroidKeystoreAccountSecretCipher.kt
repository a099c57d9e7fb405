/*
 * Encrypts and decrypts per-account secret payloads with an AES-256-GCM key kept in the Android
 * Keystore under one alias, and wraps each result in a self-describing envelope. Both encrypt and
 * decrypt get the key through getOrCreateKey, which creates it on first use, so either may be
 * called first. The account identifier is bound into every operation as additional authenticated
 * data, so an envelope made for one account fails the GCM tag check when it is decrypted for
 * another. The envelope holds four big-endian ints (magic, version, IV length, ciphertext length),
 * then the IV, then the ciphertext with its tag.
 */
package tech.pelmevex.matrixxchat.session

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountSecretCipher

internal class AndroidKeystoreAccountSecretCipher(
    private val keyAlias: String = DEFAULT_KEY_ALIAS,
) : AccountSecretCipher {
    /**
     * Serialises the lookup-then-generate step in getOrCreateKey, so two concurrent first calls on
     * this instance cannot both find no key and both generate one.
     */
    private val keyLock = Any()

    override fun encrypt(accountId: AccountId, plaintext: ByteArray): ByteArray {
        // An empty payload is refused before any key or cipher work.
        require(plaintext.isNotEmpty()) { "Account secret payload cannot be empty" }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // No IV is passed because the key requires randomized encryption, so the provider picks a
        // fresh IV, which is read back from cipher.iv for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The AAD must be supplied before doFinal, and decrypt must supply the same bytes or the
        // tag check fails.
        cipher.updateAAD(accountAad(accountId))
        val ciphertext = cipher.doFinal(plaintext)
        // With a 12-byte IV and a 20-byte secret (36 bytes once the 16-byte tag is appended), the
        // envelope is 16 + 12 + 36 = 64 bytes.
        return ByteBuffer
            .allocate(HEADER_BYTES + cipher.iv.size + ciphertext.size)
            .putInt(ENVELOPE_MAGIC)
            .putInt(ENVELOPE_VERSION)
            .putInt(cipher.iv.size)
            .putInt(ciphertext.size)
            .put(cipher.iv)
            .put(ciphertext)
            .array()
    }

    override fun decrypt(accountId: AccountId, ciphertext: ByteArray): ByteArray {
        // The entry must hold at least the 16-byte header and stay below the fixed upper bound
        // before any field is parsed.
        require(ciphertext.size in HEADER_BYTES..<168_099) {
            "Invalid protected account secret entry size"
        }
        val buffer = ByteBuffer.wrap(ciphertext)
        // The magic is read first and the version second, and any other value rejects the entry.
        check(buffer.int == ENVELOPE_MAGIC && buffer.int == ENVELOPE_VERSION) {
            "Unsupported protected account secret entry"
        }
        val ivLength = buffer.int
        val ciphertextLength = buffer.int
        check(ivLength in MIN_IV_BYTES..MAX_IV_BYTES && ciphertextLength > 0) {
            "Invalid protected account secret envelope"
        }
        // After the header, exactly IV plus ciphertext must remain, so trailing or missing bytes
        // are rejected; for example, 12 + 36 = 48 remaining bytes for a 64-byte entry.
        check(buffer.remaining() == ivLength + ciphertextLength) {
            "Protected account secret envelope length mismatch"
        }
        val iv = ByteArray(ivLength).also(buffer::get)
        val encrypted = ByteArray(ciphertextLength).also(buffer::get)
        // The copied ciphertext is zeroed whether decryption succeeds or throws, and a wrong
        // account or altered bytes make doFinal throw.
        return try {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_BITS, iv),
            )
            cipher.updateAAD(accountAad(accountId))
            cipher.doFinal(encrypted)
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Loads the keystore on each call and returns the key already stored under keyAlias; otherwise
     * it generates one, trying StrongBox first on API 28 and later and falling back to an ordinary
     * key when StrongBox is unavailable.
     */
    private fun getOrCreateKey(): SecretKey = synchronized(keyLock) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        keyStore.getKey(keyAlias, null) as? SecretKey ?: run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    generateKey(strongBox = true)
                } catch (_: StrongBoxUnavailableException) {
                    generateKey(strongBox = false)
                }
            } else {
                generateKey(strongBox = false)
            }
        }
    }

    /**
     * The key permits only GCM with no padding, needs no user authentication, and forces
     * provider-chosen IVs, which is why encrypt never supplies one.
     */
    private fun generateKey(strongBox: Boolean): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_BITS)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox) {
            builder.setIsStrongBoxBacked(true)
        }
        val spec = builder.build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .run {
                init(spec)
                generateKey()
            }
    }

    /**
     * The AAD is the versioned prefix followed by the account id's value, encoded as UTF-8.
     */
    private fun accountAad(accountId: AccountId): ByteArray =
        (AAD_PREFIX + accountId.value).toByteArray(Charsets.UTF_8)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val DEFAULT_KEY_ALIAS = "tech.pelmevex.matrixxchat.account-secrets.v1"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AAD_PREFIX = "tech.pelmevex.matrixxchat/account-secrets/v1/"
        private const val ENVELOPE_MAGIC = 0x4d shl 24 or (0x58 shl 16) or (0x4b shl 8) or 0x56
        private const val ENVELOPE_VERSION = 1
        // Four Int fields of four bytes each, which is 16 bytes.
        private const val HEADER_BYTES = Int.SIZE_BYTES * 4
        private const val MIN_IV_BYTES = 12
        private const val MAX_IV_BYTES = 32
        private const val AES_KEY_BITS = 256
        private const val GCM_TAG_BITS = 128
    }
}
