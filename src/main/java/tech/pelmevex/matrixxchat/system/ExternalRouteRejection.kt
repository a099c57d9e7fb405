/*
 * Reasons why an incoming chat link is refused before any chat opens.
 */
package tech.pelmevex.matrixxchat.system

enum class ExternalRouteRejection {
    ACCOUNT_MISSING,
    ACCOUNT_AMBIGUOUS,
    UNSUPPORTED_ACTION,
    INVALID_TARGET,
    CONVERSATION_MISSING,
    SESSION_CHANGED,
}
