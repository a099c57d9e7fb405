package tech.pelmevex.matrixxchat.core.push

/** Replacement state plus an `accepted = false` stale-owner no-op result. */
data class PushBindingCompletion(
    val state: PushAccountBindingState,
    val accepted: Boolean,
)
