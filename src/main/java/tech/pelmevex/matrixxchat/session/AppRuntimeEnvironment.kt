/*
 * Wraps a runtime environment configuration and checks it through RuntimeEnvironmentPolicy when
 * asked.
 */
package tech.pelmevex.matrixxchat.session

import javax.inject.Inject

import tech.pelmevex.matrixxchat.BuildConfig
import tech.pelmevex.matrixxchat.core.network.RuntimeEnvironmentConfiguration
import tech.pelmevex.matrixxchat.core.network.RuntimeEnvironmentPolicy
import tech.pelmevex.matrixxchat.core.network.ValidatedRuntimeEnvironment

class AppRuntimeEnvironment(
    private val configuration: RuntimeEnvironmentConfiguration,
) {
    /**
     * The injected constructor builds a fixed local development configuration. Its debug flag
     * comes from BuildConfig.DEBUG, and every other value is a fixed string.
     */
    @Inject
    constructor() : this(
        RuntimeEnvironmentConfiguration(
            "local-debug",
            "debug",
            "local-development",
            "tech.pelmevex.matrixxchat.debug",
            BuildConfig.DEBUG,
            "http://10.0.2.2:8095/",
            "http://10.0.2.2:8080/",
            "ws://10.0.2.2:8080/",
            "0.1.0-dev-debug",
        ),
    )

    /**
     * Validation runs again on each call, and its result is not cached.
     */
    fun validate(): ValidatedRuntimeEnvironment = RuntimeEnvironmentPolicy.validate(configuration)
}
