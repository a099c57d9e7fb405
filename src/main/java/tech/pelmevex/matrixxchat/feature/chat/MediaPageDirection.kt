/*
 * Enumerates the two paging directions that a MediaAdjacentLoadRequest can carry.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class MediaPageDirection {
    PREVIOUS,
    NEXT,
}
