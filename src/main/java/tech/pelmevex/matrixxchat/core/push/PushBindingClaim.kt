package tech.pelmevex.matrixxchat.core.push

/** Replacement state plus the exclusively claimed `operation`, or null when nothing is safe. */
data class PushBindingClaim(
    val state: PushAccountBindingState,
    val operation: PushBindingOperation?,
)
