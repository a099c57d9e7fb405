package tech.pelmevex.matrixxchat.core.data

/** Network boundary for a single server action. */
interface ConversationActionRemote {
    /**
     * Returns Rejected for server refusals rather than throwing.
     */
    suspend fun execute(action: PendingConversationAction): ConversationActionRemoteResult
}
