/*
 * Identifies a registration by provider, digest and positive generation.
 */
package tech.pelmevex.matrixxchat.core.push

data class PushRegistrationRef(
    val provider: PushProvider,
    val digest: PushRegistrationDigest,
    val generation: Long,
) {
    init {
        require(generation > 0) { "Push registration generation must be positive" }
    }

    /**
     * Redacts the digest, while the generation still prints.
     */
    override fun toString(): String =
        "PushRegistrationRef(provider=$provider, digest=REDACTED, generation=$generation)"
}
