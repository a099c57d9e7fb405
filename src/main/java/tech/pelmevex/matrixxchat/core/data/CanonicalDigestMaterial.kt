/*
 * Accumulates values as length-prefixed text and hashes it, so field boundaries stay unambiguous.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.network.ChatDto

/** Length-prefixed canonical material used to build a digest. */
internal class CanonicalDigestMaterial {
    private val value = StringBuilder()

    fun field(field: Any?) {
        val encoded = field?.toString() ?: "<null>"
        // Example: "ab" becomes "2:ab", so "a","bc" and "ab","c" encode differently.
        value.append(encoded.length).append(':').append(encoded)
    }

    /**
     * Field order is part of the digest; reordering these calls changes the result.
     */
    fun chat(chat: ChatDto) {
        field(chat.chatId)
        field(chat.typ)
        field(chat.name)
        field(chat.sort)
        field(chat.lastTime)
        field(chat.readChatIdx)
        field(chat.otherReadIdx)
        field(chat.chatIdx)
        field(chat.coverIdx)
        field(chat.hideChatIdx)
        field(chat.workspaceId)
        field(chat.unreadCount)
        field(chat.mute)
        field(chat.revision)
    }

    /**
     * Hashes everything appended so far; the builder is not cleared afterwards.
     */
    fun digest(): String = value.toString().sha256()
}
