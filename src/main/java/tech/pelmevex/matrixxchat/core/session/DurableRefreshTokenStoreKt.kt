@file:JvmName("DurableRefreshTokenStoreKt")

package tech.pelmevex.matrixxchat.core.session

/**
 * Returns Nothing, so callers can use it after ?: and in if without else.
 */
fun reject(reason: RefreshJournalDenial): Nothing = throw RefreshJournalRejected(reason)

// Accepts only non-empty visible ASCII (no spaces or control characters) up to 8192 chars.
fun validateJournalToken(value: String) {
    require(value.isNotEmpty() && value.length <= 8_192 && value.all { it.code in 0x21..0x7E }) {
        "Invalid refresh journal credential"
    }
}
