/*
 * Groups the environment id, base URLs and client version; as a non-data class, instances compare
 * by identity.
 */
package tech.pelmevex.matrixxchat.core.network

class ValidatedRuntimeEnvironment(
    val environmentId: String,
    val authBaseUrl: String,
    val imHttpBaseUrl: String,
    val imWebSocketBaseUrl: String,
    val clientVersion: String,
)
