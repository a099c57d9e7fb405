/*
 * Supplies the INSERT text and the bindings used to write one MessageUndoActionEntity into
 * message_undo_actions. createQuery lists nineteen columns in a fixed order, and bind fills
 * placeholders 1 to 19 in that same order, so the two must always change together.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

class MessageUndoDaoImplClosure internal constructor() :
    EntityInsertAdapter<MessageUndoActionEntity>() {
  /**
   * OR ABORT makes a constraint conflict, such as a duplicate key, abort the statement with an
   * error instead of replacing or skipping the existing row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `message_undo_actions` (`actionId`,`presentationId`,`operationId`,`messageLocalId`,`cmid`,`chatId`,`kind`,`state`,`previousOutboxState`,`previousMessageDeliveryState`,`previousAttemptCount`,`previousNextAttemptAt`,`previousLastErrorCode`,`previousFailureClass`,`previousFailurePolicyVersion`,`previousOutboxUpdatedAt`,`expiresAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageUndoActionEntity) {
    statement.bindText(1, entity.actionId)
    // Nullable fields are bound as SQL NULL when absent, so a missing presentationId is stored as
    // NULL rather than 0.
    val _tmpPresentationId: Long? = entity.presentationId
    if (_tmpPresentationId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpPresentationId)
    }
    statement.bindText(3, entity.operationId)
    statement.bindText(4, entity.messageLocalId)
    statement.bindText(5, entity.cmid)
    statement.bindLong(6, entity.chatId)
    statement.bindText(7, entity.kind)
    statement.bindText(8, entity.state)
    statement.bindText(9, entity.previousOutboxState)
    statement.bindText(10, entity.previousMessageDeliveryState)
    // Int fields are widened to Long, which SQLite stores as 64-bit integers.
    statement.bindLong(11, entity.previousAttemptCount.toLong())
    statement.bindLong(12, entity.previousNextAttemptAt)
    val _tmpPreviousLastErrorCode: String? = entity.previousLastErrorCode
    if (_tmpPreviousLastErrorCode == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpPreviousLastErrorCode)
    }
    statement.bindText(14, entity.previousFailureClass)
    statement.bindLong(15, entity.previousFailurePolicyVersion.toLong())
    statement.bindLong(16, entity.previousOutboxUpdatedAt)
    statement.bindLong(17, entity.expiresAt)
    statement.bindLong(18, entity.createdAt)
    statement.bindLong(19, entity.updatedAt)
  }
}
