package tech.pelmevex.matrixxchat.core.data

/** Remote synchronization boundary of a conversation list. */
enum class ConversationRemoteBoundary {
    /** No complete remote snapshot is known yet. */
    UNKNOWN,

    /** A remote snapshot is partially committed. */
    SNAPSHOT_IN_PROGRESS,

    /** A complete remote snapshot boundary has been accepted. */
    SYNCHRONIZED
}
