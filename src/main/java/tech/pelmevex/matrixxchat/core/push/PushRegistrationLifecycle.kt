/*
 * Holds shared limits and helpers for push registration: id length bounds, allowed characters,
 * digest and owner patterns, and a strict UTF-8 decoder.
 */
package tech.pelmevex.matrixxchat.core.push

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal const val MIN_REGISTRATION_ID_CHARS = 16

internal const val MAX_REGISTRATION_ID_CHARS = 4_096

private const val MAX_RETAINED_REGISTRATIONS = 32

// Printable ASCII without space.
internal val VISIBLE_ASCII_RANGE = 33..126

internal val DIGEST_PATTERN = Regex("[0-9a-f]{64}")

internal val OPERATION_OWNER_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")

/**
 * Throws CharacterCodingException on malformed or unmappable bytes instead of silently
 * substituting replacement characters.
 */
internal fun decodeStrictUtf8(bytes: ByteArray): String {
    val decoder = Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    return decoder.decode(ByteBuffer.wrap(bytes)).toString()
}
