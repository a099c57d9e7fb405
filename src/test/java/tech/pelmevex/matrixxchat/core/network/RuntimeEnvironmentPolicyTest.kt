/*
 * Checks that RuntimeEnvironmentPolicy accepts the local debug profile and rejects copies that
 * change a single field. Each rejection carries its own reason, so a maintainer can tell which
 * field check failed.
 */
package tech.pelmevex.matrixxchat.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RuntimeEnvironmentPolicyTest {
    /**
     * The accepted baseline. Each rejection case copies it and changes exactly one field.
     */
    private val local = RuntimeEnvironmentConfiguration(
        "local-debug",
        "debug",
        "local-development",
        "tech.pelmevex.matrixxchat.debug",
        true,
        "http://10.0.2.2:8095/",
        "http://10.0.2.2:8080/",
        "ws://10.0.2.2:8080/",
        "0.1.0-dev-debug",
    )

    /**
     * Returns the reason carried by the exception and fails the test if validate returns normally.
     */
    private fun rejection(configuration: RuntimeEnvironmentConfiguration): RuntimeEnvironmentRejection =
        assertThrows(InvalidRuntimeEnvironmentException::class.java) {
            RuntimeEnvironmentPolicy.validate(configuration)
        }.reason

    @Test
    fun rejectsEveryDeviationFromTheCanonicalProfile() {
        assertEquals("0.1.0-dev-debug", RuntimeEnvironmentPolicy.validate(local).clientVersion)
        assertEquals(RuntimeEnvironmentRejection.UNPROVISIONED_ENVIRONMENT, rejection(local.copy(environmentId = "staging")))
        assertEquals(RuntimeEnvironmentRejection.BUILD_IDENTITY_MISMATCH, rejection(local.copy(debuggable = false)))
        assertEquals(RuntimeEnvironmentRejection.ENDPOINT_MISMATCH, rejection(local.copy(imHttpBaseUrl = "http://10.0.2.2:8081/")))
        assertEquals(RuntimeEnvironmentRejection.INVALID_CLIENT_VERSION, rejection(local.copy(clientVersion = "")))
    }
}
