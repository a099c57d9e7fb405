/*
 * Reasons a refresh request was not sent: the client was closed, the attempt was already used, or
 * the request was too large.
 */
package tech.pelmevex.matrixxchat.core.network

enum class RefreshNotDispatchedReason { CLIENT_CLOSED, ATTEMPT_CONSUMED, REQUEST_TOO_LARGE }
