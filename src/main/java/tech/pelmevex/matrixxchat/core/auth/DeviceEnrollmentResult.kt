/*
 * Outcome of enrollment. Ready means the key is verified and the runtime was reloaded, with a flag
 * telling whether the server was changed. RecoveryRequired means a recovery proof must be supplied
 * for that device id.
 */
package tech.pelmevex.matrixxchat.core.auth

import tech.pelmevex.matrixxchat.core.session.AuthenticatedAccountIdentity

sealed interface DeviceEnrollmentResult {
    val identity: AuthenticatedAccountIdentity
    val deviceId: String

    data class Ready(
        override val identity: AuthenticatedAccountIdentity,
        override val deviceId: String,
        val serverMutationPerformed: Boolean,
    ) : DeviceEnrollmentResult

    data class RecoveryRequired(
        override val identity: AuthenticatedAccountIdentity,
        override val deviceId: String,
    ) : DeviceEnrollmentResult
}
