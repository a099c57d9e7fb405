package tech.pelmevex.matrixxchat.core.session

/** Access token that is only exposed inside an explicit callback. */
class SessionAccessToken private constructor(private val value: String) {
    /** Exposes the token only for the duration of [block]; callers must not retain the string. */
    fun <T> use(block: (String) -> T): T = block(value)

    /**
     * Keeps the token out of logs and string templates.
     */
    override fun toString(): String = "SessionAccessToken(REDACTED)"

    companion object {
        /** Trims [raw] and wraps it; blank input is rejected. */
        fun from(raw: String): SessionAccessToken {
            // Trimming first means a whitespace-only token fails the blank check.
            val normalized = raw.trim()
            require(normalized.isNotEmpty()) { "Access token cannot be blank" }
            return SessionAccessToken(normalized)
        }
    }
}
