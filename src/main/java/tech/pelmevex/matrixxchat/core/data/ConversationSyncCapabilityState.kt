package tech.pelmevex.matrixxchat.core.data

/** Capability state of conversation synchronization. */
enum class ConversationSyncCapabilityState { ENABLED, DISABLED, UNKNOWN }
