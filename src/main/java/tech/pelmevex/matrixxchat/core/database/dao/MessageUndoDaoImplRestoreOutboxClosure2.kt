/*
 * Runs the outbox restore update, which takes 17 positional parameters, and returns the number of
 * rows the connection reports as changed. Parameters 1 to 6 carry the restored values. Parameters
 * 7 to 11 carry operationId, cmid, messageLocalId, chatId and expectedAttemptCount. Parameters 12
 * to 17 repeat some of these values and end with cancelledAt. Because binding is by index, the
 * placeholders in the SQL must appear in exactly this order, and every property must be set before
 * invoke is called.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the outbox restore update and returns the number of changed rows. */
internal class MessageUndoDaoImplRestoreOutboxClosure2(
  private val _sql: String,
  private val restoredState: String,
  private val restoredNextAttemptAt: Long,
  private val restoredLastErrorCode: String?,
  private val restoredFailureClass: String,
  private val restoredFailurePolicyVersion: Int,
  private val restoredAt: Long,
  private val operationId: String,
  private val cmid: String,
  private val messageLocalId: String,
  private val chatId: Long,
  private val expectedAttemptCount: Int,
  private val cancelledAt: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, restoredState)
      _argIndex = 2
      _stmt.bindLong(_argIndex, restoredNextAttemptAt)
      _argIndex = 3
      // A null error code is bound as SQL NULL rather than as text. The same check is repeated
      // wherever this value is bound again.
      if (restoredLastErrorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, restoredLastErrorCode)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, restoredFailureClass)
      _argIndex = 5
      // The Int policy version is widened to Long because integers are bound through bindLong.
      _stmt.bindLong(_argIndex, restoredFailurePolicyVersion.toLong())
      _argIndex = 6
      _stmt.bindLong(_argIndex, restoredAt)
      _argIndex = 7
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 8
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 9
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 10
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 11
      // expectedAttemptCount is bound only here and is not used anywhere else in the statement.
      _stmt.bindLong(_argIndex, expectedAttemptCount.toLong())
      _argIndex = 12
      // restoredNextAttemptAt is bound a second time at parameter 12, after the chat and attempt
      // values.
      _stmt.bindLong(_argIndex, restoredNextAttemptAt)
      _argIndex = 13
      // restoredLastErrorCode is bound a second time at parameter 13, using the same null handling
      // as parameter 3.
      if (restoredLastErrorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, restoredLastErrorCode)
      }
      _argIndex = 14
      // restoredLastErrorCode is bound a third time at parameter 14. The value is the same as at
      // parameters 3 and 13.
      if (restoredLastErrorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, restoredLastErrorCode)
      }
      _argIndex = 15
      // Parameters 15 and 16 repeat the failure class and the policy version that were first bound
      // at parameters 4 and 5.
      _stmt.bindText(_argIndex, restoredFailureClass)
      _argIndex = 16
      _stmt.bindLong(_argIndex, restoredFailurePolicyVersion.toLong())
      _argIndex = 17
      // cancelledAt is the last parameter and the only one that is not taken from the restored
      // values or the row keys.
      _stmt.bindLong(_argIndex, cancelledAt)
      _stmt.step()
      // A result of 0 means that no outbox row matched, and therefore nothing was restored.
      val _result: Int = getTotalChangedRows(_connection)
      return _result
    } finally {
      _stmt.close()
    }
  }
}
