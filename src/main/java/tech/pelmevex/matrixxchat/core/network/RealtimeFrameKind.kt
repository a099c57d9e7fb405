package tech.pelmevex.matrixxchat.core.network

/**
 * Stored by name in the realtime ledger, which routes each name to its recovery reason.
 */
enum class RealtimeFrameKind {
    /**
     * Renaming a constant changes the name stored in the ledger, so existing ledger entries stop
     * matching.
     */
    MESSAGE,
    CHAT_READ,
    GROUP_READ,
    CHAT_MUTATION,
    GROUP_THREAD,
    GROUP_THREAD_STATE,
}
