/*
 * Suspending interface that turns material into observations, lends a ref's id string to a block,
 * and takes a set of refs to retain.
 */
package tech.pelmevex.matrixxchat.core.push

interface PushRegistrationSecretVault {
    suspend fun observe(
        material: PushRegistrationMaterial,
        observedAtEpochMillis: Long,
    ): PushRegistrationObservation

    suspend fun <T> useRegistration(
        ref: PushRegistrationRef,
        block: suspend (String) -> T,
    ): T

    suspend fun retainOnly(refs: Set<PushRegistrationRef>)
}
