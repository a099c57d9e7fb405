/*
 * Binds a refresh journal to an environment digest and a login UUID. Instances come only from
 * create, since the constructor and copy are private, and toString hides both values.
 */
package tech.pelmevex.matrixxchat.core.session

import java.util.UUID

@ConsistentCopyVisibility
data class RefreshSessionBinding private constructor(val environmentDigest: String, val loginId: UUID) {
    override fun toString() = "RefreshSessionBinding(REDACTED)"
    companion object {
        /**
         * The digest must be exactly 64 lowercase hex characters and the login id must not be the
         * nil UUID; a random id is used by default.
         */
        fun create(environmentDigest: String, loginId: UUID = UUID.randomUUID()) = RefreshSessionBinding(
            environmentDigest.also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid refresh environment binding" } },
            loginId.also { require(it != UUID(0, 0)) { "Invalid refresh login identity" } },
        )
    }
}
