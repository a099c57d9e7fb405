/*
 * Declares the voice draft key source as a fun interface, so an implementation can be given as a
 * lambda.
 */
package tech.pelmevex.matrixxchat.session

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.SecretKey

/**
 * Supplies the secret key for voice drafts.
 */
fun interface VoiceDraftKeyProvider {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun key(): SecretKey
}
