/*
 * Turns an OutboxOperationEntity into one row of `outbox_operations` through Room's
 * EntityInsertAdapter: createQuery supplies the 19-column insert and bind fills every placeholder
 * from the entity in column order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

/** Insert adapter for rows of the `outbox_operations` table. */
class MessageWriteDaoImplClosure2 internal constructor() : EntityInsertAdapter<OutboxOperationEntity>() {
  /**
   * OR ABORT turns a constraint conflict into an exception and leaves existing rows untouched
   * instead of overwriting them.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `outbox_operations` (`operationId`,`cmid`,`messageLocalId`,`chatId`,`operationKind`,`payload`,`state`,`attemptCount`,`nextAttemptAt`,`lastErrorCode`,`failureClass`,`failurePolicyVersion`,`securityEpoch`,`routeKind`,`threadScope`,`leaseOwner`,`leaseExpiresAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxOperationEntity) {
    statement.bindText(1, entity.operationId)
    statement.bindText(2, entity.cmid)
    statement.bindText(3, entity.messageLocalId)
    statement.bindLong(4, entity.chatId)
    statement.bindText(5, entity.operationKind)
    statement.bindText(6, entity.payload)
    statement.bindText(7, entity.state)
    // attemptCount, like failurePolicyVersion in slot 12, is an Int widened to Long because
    // bindLong takes a Long; a count of 3 is stored as 3.
    statement.bindLong(8, entity.attemptCount.toLong())
    statement.bindLong(9, entity.nextAttemptAt)
    // lastErrorCode, securityEpoch, leaseOwner and leaseExpiresAt are the only values checked for
    // null here, and each becomes SQL NULL when absent; every other value is bound directly.
    val _tmpLastErrorCode: String? = entity.lastErrorCode
    if (_tmpLastErrorCode == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLastErrorCode)
    }
    statement.bindText(11, entity.failureClass)
    statement.bindLong(12, entity.failurePolicyVersion.toLong())
    val _tmpSecurityEpoch: Long? = entity.securityEpoch
    if (_tmpSecurityEpoch == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpSecurityEpoch)
    }
    statement.bindText(14, entity.routeKind)
    statement.bindText(15, entity.threadScope)
    // Owner and expiry are checked separately, so one may be NULL while the other holds a value.
    val _tmpLeaseOwner: String? = entity.leaseOwner
    if (_tmpLeaseOwner == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpLeaseOwner)
    }
    val _tmpLeaseExpiresAt: Long? = entity.leaseExpiresAt
    if (_tmpLeaseExpiresAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpLeaseExpiresAt)
    }
    statement.bindLong(18, entity.createdAt)
    statement.bindLong(19, entity.updatedAt)
  }
}
