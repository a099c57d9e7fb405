/*
 * Bundles one message's server identifiers, chat index, thread, timestamps in two units and
 * payload digest.
 */
package tech.pelmevex.matrixxchat.core.network

data class ValidatedMessageReceipt(
    val chatId: Long,
    val cmid: String,
    val messageId: Long,
    val chatIdx: Long,
    val threadId: Long,
    val serverTimeMicros: Long,
    val serverTimeMillis: Long,
    val payloadDigest: String,
)
