/*
 * Gathers what one HTTP request needs in order to be signed, including its raw body bytes and
 * replay policy.
 */
package tech.pelmevex.matrixxchat.core.network

data class StoredDeviceSigningRequest(
    val method: String,
    val encodedPath: String,
    val rawBody: ByteArray,
    val accessToken: String,
    val replayPolicy: SignatureReplayPolicy,
) {
    /**
     * Logs only the body length and masks the token.
     */
    override fun toString(): String =
        "StoredDeviceSigningRequest(method=$method, encodedPath=$encodedPath, rawBodyBytes=${rawBody.size}, accessToken=REDACTED, replayPolicy=$replayPolicy)"
}
