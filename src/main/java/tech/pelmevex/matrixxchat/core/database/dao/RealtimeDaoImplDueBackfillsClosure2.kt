/*
 * Runs one SQL statement, supplied by the caller, on a given connection and turns every result row
 * into a RealtimeBackfillEntity, returned in the order the statement yields them. The class
 * captures the statement text and five values when it is built. Because it implements a suspend
 * function from SQLiteConnection to a list, it can be handed to whatever runs it later. invoke
 * prepares the statement, binds placeholders 1 to 5 by position, looks up twelve column indices by
 * name, and steps until the rows run out. The finally block closes the statement whether reading
 * succeeds or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

internal class RealtimeDaoImplDueBackfillsClosure2(
  private val sql: String,
  private val deviceId: String,
  private val now: Long,
  private val foregroundChatId: Long?,
  private val limit: Int,
) : suspend (SQLiteConnection) -> List<RealtimeBackfillEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<RealtimeBackfillEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      // When foregroundChatId is absent it is bound as SQL NULL, otherwise as its value. The same
      // value is bound again to placeholder 4, so the binding order is device, now, chat, chat,
      // limit.
      if (foregroundChatId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, foregroundChatId)
      }
      _argIndex = 4
      if (foregroundChatId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, foregroundChatId)
      }
      _argIndex = 5
      // bindLong takes a Long, so limit is widened here. A zero or negative limit is passed
      // through unchanged, and what it does is left to the SQL text.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Indices are resolved once, before stepping, so a column missing from the result set throws
      // here and no row is read.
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
        // The column is read as a Long and narrowed with toInt, which keeps only the low 32 bits.
        // A stored value above Int.MAX_VALUE would therefore wrap.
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
      // A query with no matching rows returns an empty list, not null.
      return _result
    } finally {
      _stmt.close()
    }
  }
}
