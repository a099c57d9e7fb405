/*
 * Gives the statement text and the parameter binding for writing one RealtimeEventEntity into
 * realtime_events, filling the seven placeholders in the same order as the column list.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity

class RealtimeDaoImplClosure internal constructor() : EntityInsertAdapter<RealtimeEventEntity>() {
  /**
   * OR ABORT means a row that would break a table constraint fails the statement with an error,
   * instead of being skipped or replacing the stored row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `realtime_events` (`deviceId`,`eventId`,`payloadDigest`,`kind`,`ackState`,`receivedAt`,`ackConfirmedAt`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RealtimeEventEntity) {
    statement.bindText(1, entity.deviceId)
    statement.bindLong(2, entity.eventId)
    statement.bindText(3, entity.payloadDigest)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.ackState)
    statement.bindLong(6, entity.receivedAt)
    // ackConfirmedAt is the only nullable field, and null is written as SQL NULL in the last
    // placeholder.
    val _tmpAckConfirmedAt: Long? = entity.ackConfirmedAt
    if (_tmpAckConfirmedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpAckConfirmedAt)
    }
  }
}
