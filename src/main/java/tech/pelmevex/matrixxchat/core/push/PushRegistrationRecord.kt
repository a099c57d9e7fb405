/*
 * Combines a registration ref with a positive observation time in epoch milliseconds.
 */
package tech.pelmevex.matrixxchat.core.push

data class PushRegistrationRecord(
    val ref: PushRegistrationRef,
    val observedAtEpochMillis: Long,
) {
    init {
        require(observedAtEpochMillis > 0) { "Push registration observation time must be positive" }
    }
}
