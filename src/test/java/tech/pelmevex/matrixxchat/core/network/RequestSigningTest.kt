/*
 * Checks request signing for device-bound endpoints. A freshly generated device key is
 * round-tripped through its vault encoding, and the signer gets a clock that always returns the
 * same instant. authenticateRequest must add the bearer token, client version and device headers
 * and leave the body unchanged. The test then checks the signature on its own with BouncyCastle's
 * Ed25519 and the device public key. Oversized bodies, unlisted paths and a missing signer must
 * each raise their own exception.
 */
package tech.pelmevex.matrixxchat.core.network

import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Invocation
import tech.pelmevex.matrixxchat.core.crypto.InvalidStoredDeviceSigningRequestException
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceSigningTimestampSource

class RequestSigningTest {
    /**
     * Encoding and then decoding means the signer works from key material in the form it is read
     * back from the vault.
     */
    private val material = StoredDeviceKeyMaterial.decode(StoredDeviceKeyMaterial.generate("device-1").encodeForVault())
    private val signer = StoredDeviceEd25519Signer.create(material, StoredDeviceSigningTimestampSource { 1_700_000_000_000L })
    private val tokens = InMemoryAccessTokenStore().apply { update("token-1") }

    /**
     * Builds a JSON POST to the given path and tags it with a Retrofit Invocation for messageSend.
     * The path still matters on its own, as the refused list request below shows.
     */
    private fun sendRequest(path: String, body: ByteArray): Request =
        Request.Builder()
            .url("http://10.0.2.2:8080/$path")
            .post(body.toRequestBody("application/json".toMediaType()))
            .tag(
                Invocation::class.java,
                Invocation.of(MessageMutationApi::class.java.methods.first { it.name == "messageSend" }, emptyList<Any>()),
            )
            .build()

    private fun md5Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun signedEndpointCarriesSignatureThatVerifiesWithDevicePublicKey() {
        val body = """{"chat_id":7,"content":"hi"}""".toByteArray()
        val signed = authenticateRequest(sendRequest("im/message/send", body), "0.1.0-dev-debug", tokens, signer)
        // A second request gets a later timestamp even though the clock did not move.
        val again = authenticateRequest(sendRequest("im/message/send", body), "0.1.0-dev-debug", tokens, signer)

        assertEquals("Bearer token-1", signed.header("Authorization"))
        assertEquals("0.1.0-dev-debug", signed.header("client-version"))
        assertEquals("device-1", signed.header("X-Device-Id"))
        assertEquals("1700000000000", signed.header("X-Device-Timestamp"))
        assertEquals("1700000000001", again.header("X-Device-Timestamp"))
        assertArrayEquals(body, Buffer().also { signed.body!!.writeTo(it) }.readByteArray())
        // Rebuilds the signed input: the timestamp text, the hex MD5 of the access token and the
        // raw body are joined. The hex MD5 of that, as the ASCII bytes of its 32 hex characters,
        // is what the signature covers.
        val digestHex = md5Hex("1700000000000".toByteArray() + md5Hex("token-1".toByteArray()).toByteArray() + body)
            .toByteArray()
        // Each pair of hex characters in the header becomes one signature byte.
        val signature = signed.header("X-Device-Signature")!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val publicKey = material.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertTrue(Ed25519.verify(signature, 0, publicKey, 0, digestHex, 0, digestHex.size))
    }

    @Test
    fun oversizedBodyAndUnlistedEndpointAreRefused() {
        assertThrows(SignedRequestBodyTooLargeException::class.java) {
            // The body is exactly one byte over 64 KiB.
            authenticateRequest(sendRequest("im/message/send", ByteArray(64 * 1024 + 1)), "1.0", tokens, signer)
        }
        assertThrows(InvalidStoredDeviceSigningRequestException::class.java) {
            // Tagged as messageSend like the others, but its path is not one the signer accepts,
            // so the request is refused.
            authenticateRequest(sendRequest("im/chat/list/v3", "{}".toByteArray()), "1.0", tokens, signer)
        }
        assertThrows(MissingStoredDeviceSignerException::class.java) {
            // A signed endpoint without a signer throws instead of going out unsigned.
            authenticateRequest(sendRequest("im/message/send", "{}".toByteArray()), "1.0", tokens, null)
        }
    }
}
