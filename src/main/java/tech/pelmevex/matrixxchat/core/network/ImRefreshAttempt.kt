/*
 * Builds an IM-family session refresh attempt; the private constructor forces every instance
 * through create.
 */
package tech.pelmevex.matrixxchat.core.network

class ImRefreshAttempt private constructor(
    imRefreshToken: String,
    expectedUid: Long,
) : SessionRefreshAttempt(
    family = SessionTokenFamily.IM,
    refreshToken = imRefreshToken,
    expectedUid = expectedUid,
) {
    companion object {
        fun create(imRefreshToken: String, expectedUid: Long): ImRefreshAttempt {
            // A zero or negative uid throws IllegalArgumentException; the token string is not
            // checked.
            require(expectedUid > 0L) { "A trusted IM identity is required" }
            return ImRefreshAttempt(imRefreshToken, expectedUid)
        }
    }
}
