/*
 * Rejects a runtime environment, naming the rejection in the message.
 */
package tech.pelmevex.matrixxchat.core.network

class InvalidRuntimeEnvironmentException(
    val reason: RuntimeEnvironmentRejection,
) : IllegalArgumentException("Runtime environment rejected: ${reason.name}")
