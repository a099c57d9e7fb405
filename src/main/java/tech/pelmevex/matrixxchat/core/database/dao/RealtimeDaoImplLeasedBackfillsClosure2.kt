/*
 * Runs a caller-supplied statement with six bound values (device id, chat id, reason, an event id,
 * a claim time and a lease expiry) and maps every row it returns into a RealtimeBackfillEntity.
 * Row mapping repeats the twelve-column layout of the due-backfills query. Because of this, a
 * column change to RealtimeBackfillEntity must be mirrored in both. The statement is prepared,
 * bound, stepped until no rows remain, and closed in the finally block, so an exception at any
 * stage still releases it.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

internal class RealtimeDaoImplLeasedBackfillsClosure2(
  private val sql: String,
  private val deviceId: String,
  private val chatId: Long,
  private val reason: String,
  private val throughEventId: Long,
  private val claimedAt: Long,
  private val leaseExpiresAt: Long,
) : suspend (SQLiteConnection) -> List<RealtimeBackfillEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<RealtimeBackfillEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Placeholders are filled purely by position. If the SQL's placeholders were reordered
      // without reordering these calls, values would be silently swapped. For example, claimedAt
      // could land where leaseExpiresAt belongs with no error, since both are Long.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 3
      _stmt.bindText(_argIndex, reason)
      _argIndex = 4
      _stmt.bindLong(_argIndex, throughEventId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, claimedAt)
      _argIndex = 6
      _stmt.bindLong(_argIndex, leaseExpiresAt)
      // A column absent from the returned rows throws here, before any row is consumed.
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
      val _columnIndexOfParentScopeId: Int = getColumnIndexOrThrow(_stmt, "parentScopeId")
      val _columnIndexOfItemScopeId: Int = getColumnIndexOrThrow(_stmt, "itemScopeId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
      val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<RealtimeBackfillEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RealtimeBackfillEntity
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpEventId: Long
        _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpReason: String
        _tmpReason = _stmt.getText(_columnIndexOfReason)
        val _tmpParentScopeId: Long
        _tmpParentScopeId = _stmt.getLong(_columnIndexOfParentScopeId)
        val _tmpItemScopeId: Long
        _tmpItemScopeId = _stmt.getLong(_columnIndexOfItemScopeId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttemptCount: Int
        // The value is read as a Long and narrowed with toInt, keeping only the low 32 bits, so a
        // count above Int.MAX_VALUE would wrap.
        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item =
            RealtimeBackfillEntity(_tmpDeviceId,_tmpEventId,_tmpChatId,_tmpReason,_tmpParentScopeId,_tmpItemScopeId,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
        _result.add(_item)
      }
      // If the statement returns no rows, the caller receives an empty list.
      return _result
    } finally {
      _stmt.close()
    }
  }
}
