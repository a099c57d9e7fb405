/*
 * Selects which conversations the list shows.
 */
package tech.pelmevex.matrixxchat.core.data

enum class ConversationListFilter {
    ACTIVE,
    UNREAD,
    ARCHIVED,
}
