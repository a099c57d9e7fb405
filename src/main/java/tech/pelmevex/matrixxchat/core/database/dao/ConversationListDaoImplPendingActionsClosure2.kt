/*
 * Reads conversation-list action rows from a fixed SQL string on a given connection and returns
 * them as ConversationListActionEntity objects. Like the paging closure, it is a suspending
 * function of the connection. It prepares the SQL, finds each column by name, maps every row to an
 * entity and closes the statement whatever happens. No bindings are applied, so any filtering has
 * to be written into the SQL itself.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

/**
 * Takes raw SQL text instead of a RoomRawQuery, so the caller supplies a complete statement with
 * nothing left to bind.
 */
internal class ConversationListDaoImplPendingActionsClosure2(
  private val sql: String,
) : suspend (SQLiteConnection) -> List<ConversationListActionEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<ConversationListActionEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // A missing column name throws before any row is read, and the finally block still closes
      // the statement.
      val _columnIndexOfActionKey: Int = getColumnIndexOrThrow(_stmt, "actionKey")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfDesiredValue: Int = getColumnIndexOrThrow(_stmt, "desiredValue")
      val _columnIndexOfPreviousPinOverrideSort: Int = getColumnIndexOrThrow(_stmt,
          "previousPinOverrideSort")
      val _columnIndexOfPreviousMuteOverride: Int = getColumnIndexOrThrow(_stmt,
          "previousMuteOverride")
      val _columnIndexOfPreviousRemovedThroughChatIdx: Int = getColumnIndexOrThrow(_stmt,
          "previousRemovedThroughChatIdx")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      // An empty result yields an empty list rather than null.
      val _result: MutableList<ConversationListActionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ConversationListActionEntity
        val _tmpActionKey: String
        // actionKey, operationId, kind and state are read as non-null text, so the query must not
        // return NULL in those columns.
        _tmpActionKey = _stmt.getText(_columnIndexOfActionKey)
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpDesiredValue: Long
        _tmpDesiredValue = _stmt.getLong(_columnIndexOfDesiredValue)
        // The previous-value columns are nullable and checked with isNull, so a NULL stays null
        // instead of turning into 0.
        val _tmpPreviousPinOverrideSort: Long?
        if (_stmt.isNull(_columnIndexOfPreviousPinOverrideSort)) {
          _tmpPreviousPinOverrideSort = null
        } else {
          _tmpPreviousPinOverrideSort = _stmt.getLong(_columnIndexOfPreviousPinOverrideSort)
        }
        // previousMuteOverride has three states: NULL stays null, 0 becomes false and any other
        // value becomes true.
        val _tmpPreviousMuteOverride: Boolean?
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfPreviousMuteOverride)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfPreviousMuteOverride).toInt()
        }
        _tmpPreviousMuteOverride = _tmp?.let { it != 0 }
        val _tmpPreviousRemovedThroughChatIdx: Long?
        if (_stmt.isNull(_columnIndexOfPreviousRemovedThroughChatIdx)) {
          _tmpPreviousRemovedThroughChatIdx = null
        } else {
          _tmpPreviousRemovedThroughChatIdx = _stmt.getLong(_columnIndexOfPreviousRemovedThroughChatIdx)
        }
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttemptCount: Int
        // attemptCount is stored as a 64-bit integer and narrowed to Int to match the entity
        // field.
        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item =
            ConversationListActionEntity(actionKey = _tmpActionKey,operationId = _tmpOperationId,chatId = _tmpChatId,kind = _tmpKind,desiredValue = _tmpDesiredValue,previousPinOverrideSort = _tmpPreviousPinOverrideSort,previousMuteOverride = _tmpPreviousMuteOverride,previousRemovedThroughChatIdx = _tmpPreviousRemovedThroughChatIdx,state = _tmpState,attemptCount = _tmpAttemptCount,createdAt = _tmpCreatedAt,updatedAt = _tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      // Runs on every exit path, including a failed read or a failed constructor call.
      _stmt.close()
    }
  }
}
