/*
 * Pairs the current record with the superseded ref and a changed flag.
 */
package tech.pelmevex.matrixxchat.core.push

data class PushRegistrationObservation(
    val current: PushRegistrationRecord,
    val superseded: PushRegistrationRef?,
    val changed: Boolean,
)
