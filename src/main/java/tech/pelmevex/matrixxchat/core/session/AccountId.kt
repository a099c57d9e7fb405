/*
 * Account identifier that only parse can build: it trims whitespace, then requires 1 to 64 ASCII
 * letters, digits, underscores or hyphens.
 */
package tech.pelmevex.matrixxchat.core.session

@JvmInline
value class AccountId private constructor(val value: String) {
    companion object {
        private val validAccountId = Regex("[A-Za-z0-9_-]{1,64}")

        fun parse(raw: String): AccountId {
            val normalized = raw.trim()
            // For example, " abc_1 " yields abc_1, while a blank string throws
            // IllegalArgumentException.
            require(normalized.matches(validAccountId)) { "Invalid account identifier" }
            return AccountId(normalized)
        }
    }
}
