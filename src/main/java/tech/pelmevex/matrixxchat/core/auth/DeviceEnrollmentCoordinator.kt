package tech.pelmevex.matrixxchat.core.auth

private const val ANDROID_OS_TYPE = 1

private const val MAX_DEVICE_NAME_BYTES = 128

/**
 * Caps each recovery token at 16384 characters before it is stored.
 */
private const val MAX_RECOVERY_TOKEN_CHARS = 16 * 1024

// Runs the block, then zeroes the buffer whether or not it succeeded.
private inline fun <T> ByteArray.clearedAfter(block: (ByteArray) -> T): T =
    try {
        block(this)
    } finally {
        fill(0)
    }

/**
 * Blank or null input becomes null; oversized input fails with an IllegalArgumentException naming
 * the label.
 */
internal fun normalizedOptionalToken(value: String?, label: String): String? {
    val normalized = value?.trim().orEmpty()
    if (normalized.isEmpty()) return null
    require(normalized.length <= MAX_RECOVERY_TOKEN_CHARS) { "$label is too large" }
    return normalized
}
