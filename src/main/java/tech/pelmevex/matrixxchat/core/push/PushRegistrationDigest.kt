/*
 * Wraps a SHA-256 digest of a registration id as 64 lowercase hex characters. The constructor
 * checks the string against DIGEST_PATTERN, so values from both parse and fromBytes are checked.
 */
package tech.pelmevex.matrixxchat.core.push

import java.security.MessageDigest

class PushRegistrationDigest private constructor(internal val encoded: String) {
    init {
        require(DIGEST_PATTERN.matches(encoded)) { "Invalid push registration digest" }
    }

    override fun equals(other: Any?): Boolean = other is PushRegistrationDigest && encoded == other.encoded
    override fun hashCode(): Int = encoded.hashCode()
    override fun toString(): String = "PushRegistrationDigest(REDACTED)"

    companion object {
        fun parse(encoded: String): PushRegistrationDigest {
            return PushRegistrationDigest(encoded)
        }

        internal fun fromBytes(bytes: ByteArray): PushRegistrationDigest {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Masking with 0xff maps a negative byte into 0..255, so each byte prints as two
            // digits; for example, -1 becomes ff.
            return PushRegistrationDigest(digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) })
        }
    }
}
