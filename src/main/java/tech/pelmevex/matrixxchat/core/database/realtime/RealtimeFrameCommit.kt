/*
 * Plain immutable record of one committed frame for a device.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeFrameCommit(
    val deviceId: String,
    val eventId: Long,
    val payloadDigest: String,
    val kind: String,
    val affectedChatIds: Set<Long>,
    val recoveryTargets: Set<RealtimeRecoveryTarget> = affectedChatIds
        .mapTo(linkedSetOf()) { chatId -> RealtimeRecoveryTarget(chatId = chatId) },
    val committedAt: Long,
)
