@file:JvmName("RequestAuthenticationInterceptorKt")

package tech.pelmevex.matrixxchat.core.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import retrofit2.Invocation

/**
 * Bodies larger than 64 * 1024 = 65,536 bytes are refused rather than buffered and signed.
 */
private const val MAX_SIGNED_BODY_BYTES = 64 * 1024

/**
 * Exactly 128 lowercase hex digits, the 64 bytes of an Ed25519 signature; uppercase fails.
 */
private val SIGNATURE_HEX_PATTERN = Regex("[0-9a-f]{128}")

/**
 * Adds the bearer token and client version to every request. A Retrofit method marked
 * [StoredDeviceSigned] also gets the device id, signing timestamp and Ed25519 signature over the
 * exact body bytes sent.
 */
internal fun authenticateRequest(
    original: Request,
    clientVersion: String,
    accessTokenProvider: AccessTokenProvider,
    storedDeviceRequestSigner: StoredDeviceRequestSigner?,
): Request {
    // A null or blank token fails here, before any header is set, so no request goes out without a
    // bearer token.
    val accessToken = accessTokenProvider.accessToken()?.takeIf(String::isNotBlank)
        ?: throw MissingImAccessTokenException()
    val builder = original.newBuilder()
        .header("Authorization", "Bearer $accessToken")
        .header("client-version", clientVersion)
    // Only Retrofit calls carry an Invocation tag; requests without the annotation go out with
    // just the two headers.
    val signed = original.tag(Invocation::class.java)?.method()?.getAnnotation(StoredDeviceSigned::class.java)
        ?: return builder.build()
    val signer = storedDeviceRequestSigner ?: throw MissingStoredDeviceSignerException()
    val body = original.body
    // The body is read once here and sent as these same bytes, so the signature covers what the
    // server receives.
    val rawBody = if (body == null) {
        ByteArray(0)
    } else {
        // The declared length is checked before buffering; an unknown length (-1) passes and is
        // caught after the read.
        if (body.contentLength() > MAX_SIGNED_BODY_BYTES) throw SignedRequestBodyTooLargeException()
        Buffer().also(body::writeTo).readByteArray()
    }
    if (rawBody.size > MAX_SIGNED_BODY_BYTES) throw SignedRequestBodyTooLargeException()
    val signature = signer.sign(
        StoredDeviceSigningRequest(
            method = original.method,
            encodedPath = original.url.encodedPath,
            rawBody = rawBody,
            accessToken = accessToken,
            replayPolicy = signed.replayPolicy,
        ),
    )
    // Malformed signer output is rejected rather than sent as an empty id, a non-positive time or
    // a bad signature header.
    if (
        signature.deviceId.isBlank() ||
        signature.timestampMillis <= 0L ||
        !SIGNATURE_HEX_PATTERN.matches(signature.signatureHex)
    ) {
        throw InvalidStoredDeviceSignatureException("Stored-device signature is malformed")
    }
    // The new body is built from rawBody, so the original body is never written a second time and
    // the signed bytes are the ones sent.
    if (body != null) builder.method(original.method, rawBody.toRequestBody(body.contentType()))
    return builder
        .header("X-Device-Id", signature.deviceId)
        .header("X-Device-Timestamp", signature.timestampMillis.toString())
        .header("X-Device-Signature", signature.signatureHex)
        .build()
}
