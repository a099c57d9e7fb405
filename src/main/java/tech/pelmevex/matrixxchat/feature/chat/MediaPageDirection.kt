package tech.pelmevex.matrixxchat.feature.chat

/**
 * Paging direction relative to the current item.
 */
internal enum class MediaPageDirection {
    PREVIOUS,
    NEXT,
}
