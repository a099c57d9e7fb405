/*
 * Compares new material with the previous record. A matching provider and digest keeps the ref and
 * generation and only advances the time. Otherwise, a new ref takes the next generation, and the
 * old ref is reported as superseded.
 */
package tech.pelmevex.matrixxchat.core.push

object PushRegistrationSequencer {
    fun observe(
        previous: PushRegistrationRecord?,
        material: PushRegistrationMaterial,
        observedAtEpochMillis: Long,
    ): PushRegistrationObservation {
        require(observedAtEpochMillis > 0) { "Push registration observation time must be positive" }
        if (
            previous?.ref?.provider == material.provider &&
            previous.ref.digest == material.digest
        ) {
            // maxOf stops an older timestamp from moving time backwards; for example, a previous
            // value of 2000 observed at 1500 stays 2000.
            return PushRegistrationObservation(
                current = previous.copy(
                    observedAtEpochMillis = maxOf(
                        previous.observedAtEpochMillis,
                        observedAtEpochMillis,
                    ),
                ),
                superseded = null,
                changed = false,
            )
        }
        val current = PushRegistrationRecord(
            ref = PushRegistrationRef(
                provider = material.provider,
                digest = material.digest,
                generation = Math.addExact(previous?.ref?.generation ?: 0L, 1L),
            ),
            observedAtEpochMillis = observedAtEpochMillis,
        )
        return PushRegistrationObservation(
            current = current,
            superseded = previous?.ref,
            changed = true,
        )
    }
}
