/*
 * Links a chat to a scope key with snapshot and remote revision strings.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class ConversationSyncMembershipEntity(
    val scopeKey: String,
    val chatId: Long,
    val snapshotRevision: String,
    val remoteRevision: String,
)
