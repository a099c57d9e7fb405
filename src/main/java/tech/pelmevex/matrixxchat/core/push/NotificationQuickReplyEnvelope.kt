/*
 * Holds the raw quick-reply fields, with the account given only as an opaque route reference, and
 * checks them at construction: the init block throws IllegalArgumentException for any field
 * outside its format or range. Reply text is only length-limited here, not trimmed or checked for
 * emptiness.
 */
package tech.pelmevex.matrixxchat.core.push

import tech.pelmevex.matrixxchat.core.session.AccountRouteReference

data class NotificationQuickReplyEnvelope(
    val opaqueAccountRef: String,
    val conversationId: Long,
    val topicId: String?,
    val replyText: String,
    val notificationMessageId: String,
    val cmid: String,
    val operationId: String,
    val messageLocalId: String,
    val createdAtMillis: Long
) {
    init {
        require(AccountRouteReference.isValid(opaqueAccountRef)) {
            "Invalid notification account reference"
        }
        require(conversationId > 0L) { "Notification conversation id must be positive" }
        // Only canonical positive decimals pass: "42" is accepted, while "042", "+42", "0" and
        // "-5" are rejected.
        require(topicId == null || topicId.isCanonicalPositiveLong()) {
            "Notification topic id must match the existing numeric thread contract"
        }
        // Length counts UTF-16 chars of the untrimmed text, so surrounding whitespace counts
        // toward the 4,096 limit.
        require(replyText.length <= MAX_REPLY_LENGTH) { "Notification reply is too long" }
        require(notificationMessageId.matches(validOpaqueId)) { "Invalid notification message id" }
        require(cmid.matches(validOpaqueId)) { "Invalid notification cmid" }
        require(operationId.matches(validOpaqueId)) { "Invalid notification operation id" }
        require(messageLocalId.matches(validOpaqueId)) { "Invalid notification local message id" }
        require(createdAtMillis > 0L) { "Notification reply creation time must be positive" }
    }

    companion object {
        const val MAX_REPLY_LENGTH = 4_096
        /**
         * Whole-string match of 1 to 160 chars drawn from ASCII letters, digits, colon, underscore
         * and hyphen.
         */
        private val validOpaqueId = Regex("[A-Za-z0-9:_-]{1,160}")

        private fun String.isCanonicalPositiveLong(): Boolean =
            toLongOrNull()?.takeIf { it > 0L }?.toString() == this
    }
}
