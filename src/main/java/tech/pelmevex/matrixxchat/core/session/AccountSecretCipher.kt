/*
 * Declares a pair of byte-array encrypt and decrypt operations, each scoped to an AccountId. Both
 * declare the same checked exceptions through @Throws, which Java callers must catch or declare
 * and Kotlin callers need not. The exceptions cover key store access, certificates and cipher
 * work.
 */
package tech.pelmevex.matrixxchat.core.session

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal interface AccountSecretCipher {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The declared exceptions span key store loading, certificate handling and cipher operations,
     * so one failure path covers both key lookup and the encryption itself.
     */
    fun encrypt(accountId: AccountId, plaintext: ByteArray): ByteArray

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The account id is taken alongside the bytes, so a caller must pass the same id that was used
     * with encrypt.
     */
    fun decrypt(accountId: AccountId, ciphertext: ByteArray): ByteArray
}
