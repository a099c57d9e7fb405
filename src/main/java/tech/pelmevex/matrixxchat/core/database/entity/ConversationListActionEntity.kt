/*
 * Describes one action on a chat with its desired value, optional previous pin, mute and removal
 * values, a state that starts as queued, and an attempt count.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class ConversationListActionEntity(
    val actionKey: String,
    val operationId: String,
    val chatId: Long,
    val kind: String,
    val desiredValue: Long,
    val previousPinOverrideSort: Long? = null,
    val previousMuteOverride: Boolean? = null,
    val previousRemovedThroughChatIdx: Long? = null,
    val state: String = STATE_QUEUED,
    val attemptCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
) {
    companion object {
        const val KIND_SET_PINNED = "SET_PINNED"
        const val KIND_SET_MUTED = "SET_MUTED"
        const val KIND_DELETE = "DELETE"
        const val STATE_QUEUED = "QUEUED"
        const val STATE_SENDING = "SENDING"

        /**
         * For example SET_MUTED on chat 42 gives "SET_MUTED:42", so there is one key per chat and
         * kind.
         */
        fun actionKey(chatId: Long, kind: String): String = "$kind:$chatId"
    }
}
