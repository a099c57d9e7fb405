/*
 * Models conversation search as Inactive or as one of four query states. Each query state carries
 * its query and request generation, and Results adds a count while Error adds a reason.
 */
package tech.pelmevex.matrixxchat.feature.conversations

internal sealed interface ConversationSearchState {
  data object Inactive : ConversationSearchState

  data class Loading(
      val query: String,
      val requestGeneration: Long,
  ) : ConversationSearchState

  data class Results(
      val query: String,
      val requestGeneration: Long,
      val resultCount: Int,
  ) : ConversationSearchState

  data class Empty(
      val query: String,
      val requestGeneration: Long,
  ) : ConversationSearchState

  data class Error(
      val query: String,
      val requestGeneration: Long,
      val reason: String,
  ) : ConversationSearchState
}
