/*
 * Reads sync gap rows through a prepared statement: the DAO passes in a connection, this class
 * prepares the SQL it was built with, binds chatId, threadScope and streamKind, finds each column
 * by name, and turns every row into a SyncGapEntity. Its only state is the immutable constructor
 * arguments, so each call prepares and closes its own statement. The finally block closes that
 * statement whether reading finishes or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

// Reads every sync gap row of one chat stream from the prepared query.
internal class HistoryDaoImplObserveGapsClosure(
  private val _sql: String,
  private val chatId: Long,
  private val threadScope: String,
  private val streamKind: String,
) : suspend (SQLiteConnection) -> List<SyncGapEntity> {
  /**
   * An empty list comes back when no row matches, and the list keeps the order in which the query
   * yields its rows.
   */
  override suspend fun invoke(_connection: SQLiteConnection): List<SyncGapEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder indexes start at 1, so the SQL must use its placeholders in the same order:
      // chatId first, then threadScope, then streamKind.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadScope)
      _argIndex = 3
      _stmt.bindText(_argIndex, streamKind)
      // Columns are found by name, not by position, so the query may list them in any order, but a
      // missing column throws before any row is read.
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
      val _columnIndexOfStreamKind: Int = getColumnIndexOrThrow(_stmt, "streamKind")
      val _columnIndexOfStartIdx: Int = getColumnIndexOrThrow(_stmt, "startIdx")
      val _columnIndexOfEndIdx: Int = getColumnIndexOrThrow(_stmt, "endIdx")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
      val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
      val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _result: MutableList<SyncGapEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SyncGapEntity
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpThreadScope: String
        _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
        val _tmpStreamKind: String
        _tmpStreamKind = _stmt.getText(_columnIndexOfStreamKind)
        val _tmpStartIdx: Long
        _tmpStartIdx = _stmt.getLong(_columnIndexOfStartIdx)
        val _tmpEndIdx: Long
        _tmpEndIdx = _stmt.getLong(_columnIndexOfEndIdx)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpReason: String
        _tmpReason = _stmt.getText(_columnIndexOfReason)
        val _tmpAttemptCount: Int
        // attemptCount is read as a 64-bit integer and then narrowed to Int with toInt.
        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
        // lastError is the only column here that gets an isNull check, so an SQL NULL becomes a
        // Kotlin null instead of being read as text.
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        // The arguments are positional, so their order must match the parameter order of
        // SyncGapEntity.
        _item = SyncGapEntity(_tmpChatId,_tmpThreadScope,_tmpStreamKind,_tmpStartIdx,_tmpEndIdx,_tmpStatus,_tmpReason,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastError)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
