/*
 * Captures a graph and the arguments for one gap repair so that a later no-argument call runs that
 * repair on the graph's message repository.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.HistoryGapRepairResult

internal class SessionMessageRepositoryRepairGapsClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val threadScope: String,
    private val viewportChatIdx: Long?,
    private val maximumRepairs: Int,
) : suspend () -> HistoryGapRepairResult {
    /**
     * The viewport index may be null and is passed through as is.
     */
    override suspend fun invoke(): HistoryGapRepairResult =
        graph.messageRepository.repairGaps(chatId, threadScope, viewportChatIdx, maximumRepairs)
}
