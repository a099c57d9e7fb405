package tech.pelmevex.matrixxchat.core.data

/**
 * Controls whether local drafts can move a conversation in the list order.
 */
enum class ConversationActivityOrderingPolicy {
    /** Ordering follows only server activity. */
    SERVER_ACTIVITY_ONLY,

    /** Ordering may also use local draft activity. */
    DRAFT_AND_LOCAL_ACTIVITY,
}
