/*
 * Turns a realtime recovery request into one latest-history load for the chat, then maps each
 * repository outcome to a recovery result. The class keeps no state beyond the repository and the
 * page limit. Only a Stored load counts as merged into the room. A required contract upgrade is
 * reported as capability unavailable. Every other outcome becomes retryable, with a reason string.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

/**
 * 将 realtime cursor/循环视图恢复收敛到同一个最新历史恢复入口。
 */
internal class MessageHistoryRealtimeRecoveryExecutor(
    private val messageRepository: MessageRepository,
    private val historyPageLimit: Int = 100,
) : RealtimeRecoveryExecutor {
    init {
        // The limit is checked once, at construction, so a value such as 0 or 101 fails before any
        // recovery runs.
        require(historyPageLimit in 1..100) {
            "Realtime recovery history limit must be between 1 and 100"
        }
    }

    override suspend fun recover(
        request: RealtimeRecoveryRequest
    ): RealtimeRecoveryExecutionResult {
        // A chat id of zero or below throws IllegalArgumentException instead of returning a
        // result.
        require(request.chatId > 0) {
            "Realtime recovery chat id must be positive"
        }

        return when (
            val result = messageRepository.load(
                HistoryLoadRequest(
                    intent = HistoryLoadIntent.Latest(chatId = request.chatId),
                    limit = historyPageLimit,
                ),
            )
        ) {
            is HistoryLoadResult.Stored -> RealtimeRecoveryExecutionResult.MergedIntoRoom

            HistoryLoadResult.SkippedUnauthenticated -> RealtimeRecoveryExecutionResult.Retryable(
                "history_unauthenticated",
            )

            is HistoryLoadResult.ContractUpgradeRequired -> RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                "history_contract_upgrade_required",
            )

            is HistoryLoadResult.Rejected -> RealtimeRecoveryExecutionResult.Retryable(
                "history_rejected_${result.code}",
            )

            is HistoryLoadResult.ContractRejected -> RealtimeRecoveryExecutionResult.Retryable(
                "history_contract_rejected",
            )

            is HistoryLoadResult.SnapshotRestartRequired -> RealtimeRecoveryExecutionResult.Retryable(
                "history_snapshot_restart_required",
            )

            is HistoryLoadResult.MissingTarget -> RealtimeRecoveryExecutionResult.Retryable(
                "history_latest_target_missing",
            )
        }
    }
}
