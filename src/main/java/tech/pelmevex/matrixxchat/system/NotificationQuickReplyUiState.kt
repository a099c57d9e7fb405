/*
 * Holds the text shown and typed in a notification quick reply, plus whether sending is underway.
 */
package tech.pelmevex.matrixxchat.system

public data class NotificationQuickReplyUiState(
    public val conversationTitle: String,
    public val senderLabel: String,
    public val preview: String,
    public val replyText: String,
    public val submitting: Boolean = false,
)
