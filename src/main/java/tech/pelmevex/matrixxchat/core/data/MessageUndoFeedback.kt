/*
 * Identifies one undoable message action.
 */
package tech.pelmevex.matrixxchat.core.data

data class MessageUndoFeedback(
    val actionId: String,
    val presentationId: Long,
    val messageLocalId: String,
    val chatId: Long,
) {
    /**
     * Construction throws IllegalArgumentException if any string is blank or any id is zero or
     * negative.
     */
    init {
        require(
            actionId.isNotBlank() &&
                presentationId > 0L &&
                messageLocalId.isNotBlank() &&
                chatId > 0L,
        )
    }
}
