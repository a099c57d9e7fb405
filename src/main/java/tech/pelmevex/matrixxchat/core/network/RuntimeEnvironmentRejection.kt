/*
 * Reasons that RuntimeEnvironmentPolicy.validate reports, one for each check it makes.
 */
package tech.pelmevex.matrixxchat.core.network

enum class RuntimeEnvironmentRejection {
    UNPROVISIONED_ENVIRONMENT,
    BUILD_IDENTITY_MISMATCH,
    ENDPOINT_MISMATCH,
    INVALID_CLIENT_VERSION,
}
