/*
 * Thrown when the runtime reload fails after the enrollment was already committed to the vault.
 */
package tech.pelmevex.matrixxchat.core.auth

class DeviceEnrollmentRuntimeReloadException(
    cause: Throwable,
) : IllegalStateException(
    "Device enrollment committed but account runtime reload failed",
    cause,
)
