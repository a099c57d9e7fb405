/*
 * Wraps one account graph's resumePendingActions call as a parameterless suspend function.
 */
package tech.pelmevex.matrixxchat.session

internal class SessionConversationRepositoryResumePendingActionsClosure2(
    private val graph: AccountGraph,
) : suspend () -> Unit {
    override suspend fun invoke() {
        graph.conversationRepository.resumePendingActions()
    }
}
