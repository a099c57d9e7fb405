package tech.pelmevex.matrixxchat.core.push

/**
 * Opaque encoded account route reference. The value is never exposed through `toString`.
 */
class PushAccountRouteRef private constructor(private val encoded: String) {
    /**
     * Passes the opaque value to [block] without exposing it otherwise.
     */
    fun <T> useEncoded(block: (String) -> T): T = block(encoded)

    /**
     * Equality compares the encoded value while toString keeps it hidden.
     */
    override fun equals(other: Any?): Boolean = other is PushAccountRouteRef && encoded == other.encoded

    override fun hashCode(): Int = encoded.hashCode()

    /**
     * The encoded value stays out of logs and exception messages.
     */
    override fun toString(): String = "PushAccountRouteRef(REDACTED)"

    companion object {
        fun parse(encoded: String): PushAccountRouteRef {
            // Only values matching ACCOUNT_ROUTE_PATTERN become refs, so every instance holds a
            // validated value.
            require(ACCOUNT_ROUTE_PATTERN.matches(encoded)) { "Invalid push account route reference" }
            return PushAccountRouteRef(encoded)
        }
    }
}
