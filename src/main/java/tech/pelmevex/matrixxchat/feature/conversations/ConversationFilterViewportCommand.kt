/*
 * A filter change for the conversation list viewport, tagged with a generation and an optional
 * anchor conversation.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import tech.pelmevex.matrixxchat.core.data.ConversationListFilter

internal data class ConversationFilterViewportCommand(
    val generation: Long,
    val filter: ConversationListFilter,
    val anchorConversationId: Long?,
) {
  /**
   * Throws IllegalArgumentException on a zero or negative generation or anchor id; a null anchor
   * is accepted.
   */
  init {
    require(generation > 0L) { "generation must be positive" }
    require(anchorConversationId == null || anchorConversationId > 0L) {
      "anchorConversationId must be positive when present"
    }
  }
}
