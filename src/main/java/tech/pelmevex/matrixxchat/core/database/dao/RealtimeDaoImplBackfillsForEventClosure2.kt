/*
 * Runs a query supplied by the caller for one device id and one event id, and turns every result
 * row into a RealtimeBackfillEntity. An instance is itself a suspend function of a connection, so
 * code that owns the connection can pass it in and await the list. Column positions are looked up
 * by name once, and each stepped row is then copied field by field into a new entity, in the order
 * the rows come back. The statement is closed on every exit, but the connection stays open and
 * belongs to the caller.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

// Reads all backfill rows for one device event from the given connection.
internal class RealtimeDaoImplBackfillsForEventClosure2(
  private val _sql: String,
  private val deviceId: String,
  private val eventId: Long,
) : suspend (SQLiteConnection) -> List<RealtimeBackfillEntity> {
  override suspend fun invoke(_connection: SQLiteConnection): List<RealtimeBackfillEntity> {
    // The query text comes from the constructor, so it must take exactly two parameters, device id
    // first and event id second, and it must return all twelve columns read below.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, eventId)
      // Positions are found by name, so the order of columns in the query does not matter; a
      // missing column throws here, before any row is read.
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
      // If no row matches, the loop never runs and an empty list is returned.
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
        // The stored 64-bit value is narrowed to Int, which keeps only the low 32 bits, so a
        // stored 4294967297 would come back as 1.
        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
        // lastError is the only column checked for NULL, which becomes a null field; every other
        // column is read as non-null.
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
      return _result
    } finally {
      // Runs even when binding or reading throws, so the prepared statement is never left open.
      _stmt.close()
    }
  }
}
