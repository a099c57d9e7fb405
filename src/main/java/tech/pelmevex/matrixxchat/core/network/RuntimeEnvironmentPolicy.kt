/*
 * Checks a supplied runtime configuration against one of two fixed profiles chosen by its
 * environment id. It returns a validated environment only when the build identity and all three
 * endpoints match that profile exactly. validate picks the profile, compares build identity, then
 * endpoints, then hands the client version to NetworkClientFactory. The first failing check throws
 * InvalidRuntimeEnvironmentException carrying the matching RuntimeEnvironmentRejection.
 */
package tech.pelmevex.matrixxchat.core.network

/** Binds the canonical local and production runtime profiles by environment and exact endpoints. */
object RuntimeEnvironmentPolicy {
    private val local =
        RuntimeEnvironmentConfiguration(
            environmentId = "local-debug",
            buildType = "debug",
            distribution = "local-development",
            applicationId = "tech.pelmevex.matrixxchat.debug",
            debuggable = true,
            authBaseUrl = "http://10.0.2.2:8095/",
            imHttpBaseUrl = "http://10.0.2.2:8080/",
            imWebSocketBaseUrl = "ws://10.0.2.2:8080/",
            clientVersion = "",
        )

    private val production =
        RuntimeEnvironmentConfiguration(
            environmentId = "production",
            buildType = "release",
            distribution = "unsigned-verification",
            applicationId = "tech.pelmevex.matrixxchat",
            debuggable = false,
            authBaseUrl = "https://auth.chat.example/",
            imHttpBaseUrl = "https://api.chat.example/",
            imWebSocketBaseUrl = "wss://api.chat.example/",
            clientVersion = "",
        )

    fun validate(configuration: RuntimeEnvironmentConfiguration): ValidatedRuntimeEnvironment {
        // An unknown id throws here before any field is compared, so it is reported as
        // UNPROVISIONED_ENVIRONMENT whatever the other fields hold.
        val canonical =
            when (configuration.environmentId) {
                "local-debug" -> local
                "production" -> production
                else -> reject(RuntimeEnvironmentRejection.UNPROVISIONED_ENVIRONMENT)
            }
        // Build identity is checked before endpoints, so a configuration wrong in both is reported
        // as BUILD_IDENTITY_MISMATCH.
        if (
            configuration.buildType != canonical.buildType ||
            configuration.distribution != canonical.distribution ||
            configuration.applicationId != canonical.applicationId ||
            configuration.debuggable != canonical.debuggable
        ) {
            reject(RuntimeEnvironmentRejection.BUILD_IDENTITY_MISMATCH)
        }
        if (
            configuration.authBaseUrl != canonical.authBaseUrl ||
            configuration.imHttpBaseUrl != canonical.imHttpBaseUrl ||
            configuration.imWebSocketBaseUrl != canonical.imWebSocketBaseUrl
        ) {
            reject(RuntimeEnvironmentRejection.ENDPOINT_MISMATCH)
        }
        // Only IllegalArgumentException is turned into the typed rejection; any other exception
        // from the version check propagates unchanged.
        try {
            NetworkClientFactory.validateClientVersion(configuration.clientVersion)
        } catch (_: IllegalArgumentException) {
            reject(RuntimeEnvironmentRejection.INVALID_CLIENT_VERSION)
        }
        // Endpoints come from the canonical profile, but clientVersion is the caller's value,
        // because the profiles do not fix it.
        return ValidatedRuntimeEnvironment(
            environmentId = canonical.environmentId,
            authBaseUrl = canonical.authBaseUrl,
            imHttpBaseUrl = canonical.imHttpBaseUrl,
            imWebSocketBaseUrl = canonical.imWebSocketBaseUrl,
            clientVersion = configuration.clientVersion,
        )
    }

    /**
     * Returning Nothing lets reject serve as the value of a when branch and marks that control
     * never continues past a call.
     */
    private fun reject(reason: RuntimeEnvironmentRejection): Nothing =
        throw InvalidRuntimeEnvironmentException(reason)
}
