package tech.pelmevex.matrixxchat.core.model

/** Derived seam-level undo policy for client-owned sends not ACCEPTED by transport yet. */
object MessageLocalSendUndoPolicy {
    const val UNDO_WINDOW_MILLIS = 5_000L

    /**
     * ACCEPTED and later states are absent, so transport-accepted sends cannot be undone.
     */
    private val cancellableStates =
        setOf(OutboxState.QUEUED, OutboxState.RETRY_WAIT, OutboxState.FAILED)

    /**
     * Unknown or malformed state strings parse to null and are never cancellable.
     */
    fun isCancellable(state: String): Boolean =
        state.toOutboxStateOrNull() in cancellableStates

    private fun String.toOutboxStateOrNull(): OutboxState? =
        runCatching { OutboxState.valueOf(this) }.getOrNull()
}
