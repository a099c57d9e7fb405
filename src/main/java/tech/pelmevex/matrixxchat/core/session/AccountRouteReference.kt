/*
 * Turns account ids into fixed-format route references by hashing them, and checks and compares
 * such references; a comparison returns false if either side fails the format check.
 */
package tech.pelmevex.matrixxchat.core.session

import java.security.MessageDigest
import java.util.Base64

object AccountRouteReference {
    private const val PREFIX = "mxar_"
    private val validReference = Regex("[A-Za-z0-9_-]{16,128}")

    fun from(accountId: AccountId): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(accountId.value.toByteArray())
        // The 43-character unpadded URL-safe encoding of the digest is cut to 32 characters, so
        // each result is 37 characters long and passes isValid.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(32)
    }

    fun isValid(value: String): Boolean = value.matches(validReference)

    fun matches(expected: String, actual: String): Boolean =
        isValid(expected) && isValid(actual) &&
            MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))
}
