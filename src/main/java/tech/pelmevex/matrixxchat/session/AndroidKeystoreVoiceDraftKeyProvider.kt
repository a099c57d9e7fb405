/*
 * Supplies one AES-256-GCM Android Keystore key per account for voice drafts, creating it on the
 * first request and deleting it on demand. The alias is a fixed prefix followed by
 * AppPrivateVoiceDraftStorage.accountDigest of the account identifier. Creation and deletion share
 * one lock kept in the companion object, so key() on any instance and delete() cannot interleave.
 */
package tech.pelmevex.matrixxchat.session

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreVoiceDraftKeyProvider internal constructor(
    private val accountId: String,
) : VoiceDraftKeyProvider {
    /**
     * Returns the stored key for this account if one exists. Otherwise it generates one, trying
     * StrongBox first on API 28 and later and retrying without it when StrongBox is unavailable.
     */
    override fun key(): SecretKey = synchronized(keystoreLock) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val alias = alias(accountId)
        keyStore.getKey(alias, null) as? SecretKey ?: run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    generate(alias, strongBox = true)
                } catch (_: StrongBoxUnavailableException) {
                    generate(alias, strongBox = false)
                }
            } else {
                generate(alias, strongBox = false)
            }
        }
    }

    /**
     * The key permits only GCM with no padding, requires randomized IVs and needs no user
     * authentication; StrongBox is requested only on API 28 and later.
     */
    private fun generate(alias: String, strongBox: Boolean): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            alias,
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

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS_PREFIX = "tech.pelmevex.matrixxchat.voice-drafts.v1."
        private const val AES_KEY_BITS = 256
        /**
         * The lock is shared by every instance and by delete, because they all touch the same
         * keystore aliases.
         */
        private val keystoreLock = Any()

        /** Deletes the key owned by one account identifier, if present. */
        fun delete(accountId: String) {
            // Deleting a missing alias does nothing. A later key() for the same account creates a
            // new key, so data sealed with the deleted key can no longer be decrypted.
            synchronized(keystoreLock) {
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                val alias = alias(accountId)
                if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            }
        }

        /**
         * key() and delete() both derive the alias here, so they address the same entry for a
         * given account identifier.
         */
        internal fun alias(accountId: String): String =
            KEY_ALIAS_PREFIX + AppPrivateVoiceDraftStorage.accountDigest(accountId)
    }
}
