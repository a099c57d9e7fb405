/*
 * Rejection reasons, declared in the same order as the parser's checks.
 */
package tech.pelmevex.matrixxchat.core.push

enum class PushWakeRejectionReason {
    FIELD_SET_MISMATCH,
    PAYLOAD_TOO_LARGE,
    UNSUPPORTED_SCHEMA,
    UNSUPPORTED_KIND,
    INVALID_ACCOUNT_ROUTE,
}
