/*
 * Immutable value holding one message's ids, sender, type, text, payload digest, server time and
 * thread scope; only cmid is nullable.
 */
package tech.pelmevex.matrixxchat.core.database.history

data class RemoteMessagePatch(
    val localId: String,
    val messageId: Long,
    val cmid: String?,
    val chatId: Long,
    val chatIdx: Long,
    val senderId: Long,
    val type: String,
    val text: String,
    val payloadDigest: String,
    val serverTime: Long,
    val threadScope: String,
)
