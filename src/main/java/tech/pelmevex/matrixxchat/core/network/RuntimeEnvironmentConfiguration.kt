/*
 * Build identity and endpoint settings for one runtime environment: ids, debug flag, auth, HTTP
 * and WebSocket base URLs, and client version.
 */
package tech.pelmevex.matrixxchat.core.network

data class RuntimeEnvironmentConfiguration(
    val environmentId: String,
    val buildType: String,
    val distribution: String,
    val applicationId: String,
    val debuggable: Boolean,
    val authBaseUrl: String,
    val imHttpBaseUrl: String,
    val imWebSocketBaseUrl: String,
    val clientVersion: String,
) {
    /**
     * toString shows no field values, so logging this object hides the URLs and ids; equals and
     * copy still use every field.
     */
    override fun toString(): String = "RuntimeEnvironmentConfiguration(REDACTED)"
}
