package tech.pelmevex.matrixxchat.core.session

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Same bound the secret codec applies to each device key section. */
private const val MAX_DEVICE_KEY_MATERIAL_BYTES = 65536

internal fun validateDeviceKeyMaterial(bytes: ByteArray, label: String) {
    // Accepts 1..65,536 bytes; an empty array fails as well as an oversized one.
    require(bytes.isNotEmpty() && bytes.size <= MAX_DEVICE_KEY_MATERIAL_BYTES) { "$label is invalid" }
}

internal fun validateTrustedUid(uid: Long) {
    // Zero and negative values fail; 1 is the smallest accepted uid.
    require(uid > 0L) { "Trusted account UID must be positive" }
}

/** Trims [value]; blank input fails with an IllegalArgumentException naming the label. */
internal fun normalizedToken(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "$label cannot be blank" }
    return normalized
}

/** Throws on malformed or unmappable input instead of substituting replacement characters. */
internal fun decodeStrictUtf8(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()

/** A declared section length must lie in [min]..[max]. */
internal fun validLength(length: Int, min: Int, max: Int, label: String): Int {
    // check rather than require: a bad length read from stored bytes raises IllegalStateException.
    check(length in min..max) { "Invalid $label length" }
    return length
}

/** -1 marks an absent section; any other length must lie in 0..[max]. */
internal fun optionalLength(length: Int, max: Int, label: String): Int? =
    if (length == -1) null else validLength(length, 0, max, label)
