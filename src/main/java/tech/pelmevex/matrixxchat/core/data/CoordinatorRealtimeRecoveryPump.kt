/*
 * Adapts a RealtimeRecoveryCoordinator to the pump interface. Each drain reads the foreground and
 * viewport chat ids from the lambdas at call time, then runs the coordinator once with them.
 */
package tech.pelmevex.matrixxchat.core.data

class CoordinatorRealtimeRecoveryPump(
    private val coordinator: RealtimeRecoveryCoordinator,
    private val foregroundChatId: () -> Long? = { null },
    private val viewportChatIds: () -> List<Long> = { emptyList() },
) : RealtimeRecoveryPump {
    override suspend fun drain() {
        coordinator.runOnce(
            foregroundChatId = foregroundChatId(),
            viewportChatIds = viewportChatIds(),
        )
    }
}
