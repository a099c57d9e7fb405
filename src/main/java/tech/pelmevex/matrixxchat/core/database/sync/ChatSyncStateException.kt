package tech.pelmevex.matrixxchat.core.database.sync

/** Raised when the chat sync state is inconsistent. */
class ChatSyncStateException(message: String) : IllegalStateException(message)
