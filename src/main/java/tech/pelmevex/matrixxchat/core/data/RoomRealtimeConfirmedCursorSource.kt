package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao

/**
 * Reads the device's confirmed realtime ACK cursor from the ledger checkpoint without exposing
 * Room entities; a missing checkpoint or a non-positive cursor counts as absent.
 */
internal class RoomRealtimeConfirmedCursorSource(
    private val deviceId: String,
    private val realtimeDao: RealtimeDao,
) : RealtimeConfirmedCursorSource {
    override suspend fun confirmedCursor(): Long? {
        val checkpoint = realtimeDao.checkpoint(deviceId) ?: return null
        // Zero or negative cursors are reported as null, the same as a missing checkpoint.
        return checkpoint.lastAckedEventId.takeIf { it > 0L }
    }
}
