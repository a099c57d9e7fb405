/*
 * Categories for a refresh that failed or has an unclear result: transport, HTTP, contract, or a
 * response that was too large.
 */
package tech.pelmevex.matrixxchat.core.network

enum class RefreshUnknownReason { TRANSPORT, HTTP, CONTRACT, RESPONSE_TOO_LARGE }
