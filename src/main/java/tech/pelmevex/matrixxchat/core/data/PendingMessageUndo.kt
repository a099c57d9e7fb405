/*
 * Holds a message undo window whose constructor checks its ids, chat and times.
 */
package tech.pelmevex.matrixxchat.core.data

data class PendingMessageUndo(
    val actionId: String,
    val messageLocalId: String,
    val chatId: Long,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
) {
    init {
        require(actionId.isNotBlank() && messageLocalId.isNotBlank() && chatId > 0L)
        // Creation must be positive and expiry strictly later, so a creation and expiry of 1000
        // and 1000 throws IllegalArgumentException.
        require(createdAtMillis > 0L && expiresAtMillis > createdAtMillis)
    }
}
