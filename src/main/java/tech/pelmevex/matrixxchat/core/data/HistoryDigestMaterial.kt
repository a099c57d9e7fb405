/*
 * Collects message fields into one buffer, each written as length, colon and text, so "ab" becomes
 * 2:ab. digest() hashes everything appended so far with the sha256 extension.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.network.MessageDto

internal class HistoryDigestMaterial {
    private val value = StringBuilder()

    // Length-prefixed so that adjacent fields cannot run into each other.
    fun field(field: Any?) {
        val encoded = field?.toString() ?: "<null>"
        value.append(encoded.length).append(':').append(encoded)
    }

    /**
     * Field order is fixed, so reordering or adding a field changes every digest.
     */
    fun message(message: MessageDto) {
        field(message.messageId)
        field(message.chatId)
        field(message.chatIdx)
        field(message.senderId)
        field(message.typ)
        field(message.content)
        field(message.cmid)
        field(message.sendTime)
        field(message.threadId)
    }

    fun digest(): String =
        value.toString().sha256()
}
