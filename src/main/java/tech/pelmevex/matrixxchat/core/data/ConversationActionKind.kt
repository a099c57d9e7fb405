/*
 * Kinds of conversation change: pinning, muting and deletion.
 */
package tech.pelmevex.matrixxchat.core.data

enum class ConversationActionKind {
    SET_PINNED,
    SET_MUTED,
    DELETE,
}
