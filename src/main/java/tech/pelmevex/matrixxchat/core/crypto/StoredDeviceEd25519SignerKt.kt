/*
 * Defines what the Ed25519 signer accepts: size limits, two tables mapping encoded paths to replay
 * policies, and the validation of a request against a table. It also holds the MD5 and
 * lowercase-hex helpers used to build the signed payload.
 */
@file:JvmName("StoredDeviceEd25519SignerKt")

package tech.pelmevex.matrixxchat.core.crypto

import java.security.MessageDigest
import tech.pelmevex.matrixxchat.core.network.SignatureReplayPolicy
import tech.pelmevex.matrixxchat.core.network.StoredDeviceSigningRequest

private const val MAX_ACCESS_TOKEN_CHARS = 16_384

/**
 * 64 * 1024 = 65,536 bytes; a body of exactly this size passes, and one more byte is rejected.
 */
private const val MAX_SIGNED_BODY_BYTES = 64 * 1024

internal val ENROLLMENT_SIGNED_ENDPOINTS: Map<String, SignatureReplayPolicy> = mapOf(
    "/app/api/auth/check-verify-status" to SignatureReplayPolicy.REPEATABLE_READ,
    "/app/api/auth/verify-device" to SignatureReplayPolicy.CONSUMING_WRITE,
    "/app/api/auth/reverify-device" to SignatureReplayPolicy.CONSUMING_WRITE,
)

/**
 * Map plus keeps every enrollment entry, so a registered-device signer also accepts the enrollment
 * endpoints.
 */
internal val REGISTERED_DEVICE_SIGNED_ENDPOINTS: Map<String, SignatureReplayPolicy> = ENROLLMENT_SIGNED_ENDPOINTS + mapOf(
    "/im/message/history" to SignatureReplayPolicy.REPEATABLE_READ,
    "/im/message/history/v2" to SignatureReplayPolicy.REPEATABLE_READ,
    "/im/message/send" to SignatureReplayPolicy.CONSUMING_WRITE,
    "/im/message/status/v1" to SignatureReplayPolicy.REPEATABLE_READ,
    "/im/group/msg_read_list" to SignatureReplayPolicy.REPEATABLE_READ,
    "/im/group/thread/list" to SignatureReplayPolicy.REPEATABLE_READ,
)

/**
 * The first failing check throws. The method must equal "POST" exactly, and the path must be in
 * the table with the same replay policy. The token must be non-blank and at most 16,384
 * characters, and the body at most 65,536 bytes.
 */
internal fun validateSigningRequest(
    request: StoredDeviceSigningRequest,
    signedEndpoints: Map<String, SignatureReplayPolicy>,
) {
    if (request.method != "POST") {
        throw InvalidStoredDeviceSigningRequestException("Stored-device signing only permits POST")
    }
    // The lookup is an exact string match, so a trailing slash or any other variant of a listed
    // path is refused.
    val expectedReplayPolicy = signedEndpoints[request.encodedPath]
        ?: throw InvalidStoredDeviceSigningRequestException(
            "Endpoint is outside the stored-device signing scope",
        )
    if (request.replayPolicy != expectedReplayPolicy) {
        throw InvalidStoredDeviceSigningRequestException("Endpoint replay policy does not match its contract")
    }
    if (request.accessToken.isBlank()) {
        throw InvalidStoredDeviceSigningRequestException("IM access token is invalid")
    }
    if (request.accessToken.length > MAX_ACCESS_TOKEN_CHARS) {
        throw InvalidStoredDeviceSigningRequestException("IM access token is invalid")
    }
    if (request.rawBody.size > MAX_SIGNED_BODY_BYTES) {
        throw InvalidStoredDeviceSigningRequestException("Signed request body exceeds 64 KiB")
    }
}

@Suppress("DEPRECATION")
internal fun md5(value: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(value)

/**
 * Each byte, negative ones included, becomes two lowercase hex digits, so a 16-byte MD5 gives 32
 * characters.
 */
internal fun ByteArray.toLowerHex(): String = joinToString("") { "%02x".format(it) }
