/*
 * Tells snapshot requests apart from change-page requests in chat sync.
 */
package tech.pelmevex.matrixxchat.core.database.sync

enum class ChatSyncRequestKind {
    SNAPSHOT,
    CHANGES
}
