package tech.pelmevex.matrixxchat.core.data

/** Reasons a conversation synchronization was deferred. */
enum class ConversationSyncDeferredReason { OFFLINE, CONNECTING, REAUTHENTICATION_REQUIRED }
