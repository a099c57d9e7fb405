/*
 * Reads and writes chat message rows in the `messages` SQLite table through Room, implementing
 * MessageDao. Writes go through one upsert adapter, which binds all seventeen columns of a
 * MessageEntity for an INSERT and, when that insert hits a unique conflict, for an UPDATE keyed on
 * localId. Reads split rows by whether chatIdx is set: rows with a chatIdx come back as
 * newest-first pages, bounded windows or outgoing delivered slices, and rows without one come back
 * as a pending queue in local order. The observe methods return Flows that re-query whenever the
 * messages table changes, while confirmedBefore and confirmedAfter each run once in a read-only
 * suspending call. Every read binds threadScope twice so that an empty string matches all scopes,
 * and every read decodes rows with the same lookup of columns by name.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

/**
 * Implements MessageDao over the one RoomDatabase handle it receives. Each method gets its own
 * connection through that database, so the only state the class holds is the upsert adapter, which
 * is built once at construction and reused by every upsert call.
 */
@Suppress("UNCHECKED_CAST")
public class MessageDao_Impl(
  internal val __db: RoomDatabase,
) : MessageDao {
  /**
   * Room's upsert adapter first tries the INSERT below for each entity, and on a unique-constraint
   * conflict it runs the UPDATE instead. A second upsert of the same localId therefore overwrites
   * that row rather than failing or adding a duplicate.
   */
  private val __upsertAdapterOfMessageEntity: EntityUpsertAdapter<MessageEntity> = EntityUpsertAdapter<MessageEntity>(object : EntityInsertAdapter<MessageEntity>() {
    // Placeholders follow the column list in order. bind must fill positions 1 to 17 in that same
    // order, so adding or reordering a column means changing this string, both bind methods and
    // every MessageEntity constructor call in the read methods.
    protected override fun createQuery(): String = "INSERT INTO `messages` (`localId`,`messageId`,`cmid`,`chatId`,`chatIdx`,`localSequence`,`senderId`,`type`,`text`,`payloadDigest`,`serverTime`,`createdAt`,`deliveryState`,`threadScope`,`isOutgoing`,`editedAt`,`recalled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Only messageId, cmid, chatIdx, serverTime and editedAt are nullable on the entity, and each
    // of them gets an explicit bindNull when absent. Every other field is bound directly, which
    // keeps NULL out of those columns on every write made through this adapter.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindText(1, entity.localId)
      val _tmpMessageId: Long? = entity.messageId
      if (_tmpMessageId == null) {
        statement.bindNull(2)
      } else {
        statement.bindLong(2, _tmpMessageId)
      }
      val _tmpCmid: String? = entity.cmid
      if (_tmpCmid == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpCmid)
      }
      statement.bindLong(4, entity.chatId)
      val _tmpChatIdx: Long? = entity.chatIdx
      if (_tmpChatIdx == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpChatIdx)
      }
      statement.bindLong(6, entity.localSequence)
      statement.bindLong(7, entity.senderId)
      statement.bindText(8, entity.type)
      statement.bindText(9, entity.text)
      statement.bindText(10, entity.payloadDigest)
      val _tmpServerTime: Long? = entity.serverTime
      if (_tmpServerTime == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpServerTime)
      }
      statement.bindLong(12, entity.createdAt)
      statement.bindText(13, entity.deliveryState)
      statement.bindText(14, entity.threadScope)
      // Booleans are stored as the integers 1 and 0. The read methods turn any non-zero value back
      // into true.
      statement.bindLong(15, if (entity.isOutgoing) 1L else 0L)
      val _tmpEditedAt: Long? = entity.editedAt
      if (_tmpEditedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpEditedAt)
      }
      statement.bindLong(17, if (entity.recalled) 1L else 0L)
    }
  }, object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
    // Runs only after an insert of the same entity conflicted. The WHERE matches the entity's own
    // localId, so setting localId is a no-op on the key, and every other column is replaced with
    // the entity's values, including nulls.
    protected override fun createQuery(): String = "UPDATE `messages` SET `localId` = ?,`messageId` = ?,`cmid` = ?,`chatId` = ?,`chatIdx` = ?,`localSequence` = ?,`senderId` = ?,`type` = ?,`text` = ?,`payloadDigest` = ?,`serverTime` = ?,`createdAt` = ?,`deliveryState` = ?,`threadScope` = ?,`isOutgoing` = ?,`editedAt` = ?,`recalled` = ? WHERE `localId` = ?"

    // Positions 1 to 17 repeat the insert binding exactly, so the insert path and the update path
    // store a given entity the same way.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindText(1, entity.localId)
      val _tmpMessageId: Long? = entity.messageId
      if (_tmpMessageId == null) {
        statement.bindNull(2)
      } else {
        statement.bindLong(2, _tmpMessageId)
      }
      val _tmpCmid: String? = entity.cmid
      if (_tmpCmid == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpCmid)
      }
      statement.bindLong(4, entity.chatId)
      val _tmpChatIdx: Long? = entity.chatIdx
      if (_tmpChatIdx == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpChatIdx)
      }
      statement.bindLong(6, entity.localSequence)
      statement.bindLong(7, entity.senderId)
      statement.bindText(8, entity.type)
      statement.bindText(9, entity.text)
      statement.bindText(10, entity.payloadDigest)
      val _tmpServerTime: Long? = entity.serverTime
      if (_tmpServerTime == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpServerTime)
      }
      statement.bindLong(12, entity.createdAt)
      statement.bindText(13, entity.deliveryState)
      statement.bindText(14, entity.threadScope)
      statement.bindLong(15, if (entity.isOutgoing) 1L else 0L)
      val _tmpEditedAt: Long? = entity.editedAt
      if (_tmpEditedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpEditedAt)
      }
      statement.bindLong(17, if (entity.recalled) 1L else 0L)
      // Position 18 feeds the WHERE clause. It must be the same localId that was bound at position
      // 1, or the update would hit a different row or no row.
      statement.bindText(18, entity.localId)
    }
  })

  /**
   * Runs writable (the read-only flag is false) inside a single transaction, so if any item fails,
   * the whole list rolls back. An empty list writes nothing. When the transaction commits changes
   * to messages, Room invalidates that table, and every Flow returned by the observe methods runs
   * its query again.
   */
  public override suspend fun upsert(items: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMessageEntity.upsert(_connection, items)
  }

  /**
   * Emits up to `limit` rows that have a chatIdx, highest chatIdx first. For example, with rows at
   * chatIdx 1 to 10 plus two rows whose chatIdx is null, a limit of 3 yields 10, 9 and 8, and the
   * null rows never appear. No tie-breaker follows chatIdx, so rows that share a chatIdx come out
   * in whatever order SQLite picks.
   */
  public override fun observeLatestConfirmed(
    chatId: Long,
    threadScope: String,
    limit: Int,
  ): Flow<List<MessageEntity>> {
    // `(? = '' OR threadScope = ?)` makes an empty threadScope mean any scope. With '' the first
    // test is true for every row. With 'x', only rows whose threadScope equals 'x' pass.
    // trimMargin removes the leading `|` margins and the blank first and last lines before the
    // string is prepared.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND chatIdx IS NOT NULL
        |        ORDER BY chatIdx DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // createFlow runs the block when the flow is collected and again each time the messages table
    // is invalidated, so collectors receive a complete fresh list on each change, never a diff.
    // The false argument means the query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement on every path, including when a bind, a
      // column lookup or a row read throws.
      try {
        var _argIndex: Int = 1
        // The bind order must match the placeholders: 1 is chatId, 2 and 3 are both threadScope
        // because the scope test uses it twice, and 4 is the limit. SQLite treats a negative LIMIT
        // as no limit, and a limit of 0 yields an empty list.
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name, so the column order that `SELECT *` returns does not matter.
        // getColumnIndexOrThrow throws if the table lacks a column, which fails the collection
        // instead of misreading a row.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        // When nothing matches, the emission is an empty list, never null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and then compared with zero, so 1 becomes true
          // and 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          // Arguments are passed by position, so their order must match MessageEntity's
          // constructor parameters. Swapping two values of the same type, such as chatId and
          // senderId, would still compile but would mix up the fields.
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the statement before the list is returned to createFlow for
        // emission.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row that has no chatIdx and whose deliveryState is not 'CANCELLED', with no limit,
   * ordered by localSequence and then by localId as text. For example, rows (localSequence 4,
   * "b"), (2, "c") and (2, "a") come out as (2, "a"), (2, "c"), (4, "b").
   */
  public override fun observePending(chatId: Long, threadScope: String): Flow<List<MessageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND chatIdx IS NULL AND deliveryState != 'CANCELLED'
        |        ORDER BY localSequence ASC, localId ASC
        |        
        """.trimMargin()
    // A row drops out of the next emission as soon as an upsert gives it a chatIdx or sets its
    // deliveryState to 'CANCELLED'. It then appears in the chatIdx-based reads instead, or in none
    // of them.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // This query has no LIMIT, so only three parameters are bound: chatId and threadScope
        // twice.
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest `limit` outgoing rows that have a chatIdx above afterChatIdx and
   * deliveryState 'DELIVERED', emitted oldest first. A null afterChatIdx removes the lower bound.
   * Rows that are incoming, lack a chatIdx, or are in any other delivery state never appear.
   */
  public override fun observeConfirmedOutgoingAfter(
    chatId: Long,
    afterChatIdx: Long?,
    threadScope: String,
    limit: Int,
  ): Flow<List<MessageEntity>> {
    // The inner query picks the newest rows (chatIdx DESC, then localId DESC) and the outer query
    // flips them to ascending order. For example, with matching rows at chatIdx 6, 7 and 8,
    // afterChatIdx 5 and limit 2, the inner query keeps 8 and 7, and the flow emits 7 then 8. `?
    // IS NULL OR chatIdx > ?` turns the bound off when the bound value is NULL.
    val _sql: String = """
        |
        |        SELECT * FROM (
        |            SELECT * FROM messages
        |            WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |              AND isOutgoing = 1
        |              AND chatIdx IS NOT NULL
        |              AND (? IS NULL OR chatIdx > ?)
        |              AND deliveryState = 'DELIVERED'
        |            ORDER BY chatIdx DESC, localId DESC
        |            LIMIT ?
        |        )
        |        ORDER BY chatIdx ASC, localId ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 4
        // afterChatIdx fills both position 4 (the IS NULL test) and position 5 (the comparison).
        // If the two positions were bound differently, the null check and the bound would
        // disagree.
        if (afterChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterChatIdx)
        }
        _argIndex = 5
        if (afterChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterChatIdx)
        }
        _argIndex = 6
        // The limit applies inside the subquery, so it caps how many of the newest rows are kept
        // before they are reversed, not after.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        // Rows arrive already in ascending chatIdx order from the outer ORDER BY, so the list is
        // built without re-sorting.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs once and returns up to `limit` rows whose chatIdx is strictly below beforeChatIdx,
   * nearest first. For example, with rows at 40, 45, 47, 48 and 49, a call with beforeChatIdx 50
   * and limit 3 gives 49, 48 and 47. Gaps in chatIdx are simply skipped. Because the bound is
   * strict, passing the lowest chatIdx already held continues the page without repeating that row.
   */
  public override suspend fun confirmedBefore(
    chatId: Long,
    beforeChatIdx: Long,
    threadScope: String,
    limit: Int,
  ): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND chatIdx IS NOT NULL AND chatIdx < ?
        |        ORDER BY chatIdx DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Runs with the read-only flag true and without a transaction, and suspends until the list is
    // built. Unlike the Flow methods, it does not re-run when the table changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 4
        // Position 4 is the exclusive upper bound, and position 5 is the row cap.
        _stmt.bindLong(_argIndex, beforeChatIdx)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // When no row lies below the bound, the loop never runs and the caller receives an empty
        // list.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs once and returns up to `limit` rows whose chatIdx is strictly above afterChatIdx, in
   * ascending order. For example, with rows at 51, 52, 53 and 60, a call with afterChatIdx 50 and
   * limit 3 gives 51, 52 and 53. Passing the highest chatIdx already held continues forward
   * without repeating that row.
   */
  public override suspend fun confirmedAfter(
    chatId: Long,
    afterChatIdx: Long,
    threadScope: String,
    limit: Int,
  ): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND chatIdx IS NOT NULL AND chatIdx > ?
        |        ORDER BY chatIdx ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Same read-only, non-transactional one-shot execution as confirmedBefore. Only the comparison
    // direction and the sort order differ.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 4
        // Position 4 is the exclusive lower bound, and position 5 is the row cap.
        _stmt.bindLong(_argIndex, afterChatIdx)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row with a chatIdx between oldestChatIdx and newestChatIdx, both inclusive, in
   * ascending order and with no limit. A null bound leaves that side open, so two nulls return all
   * rows with a chatIdx for the chat and scope. For example, bounds 10 and 20 include the rows at
   * 10 and at 20. If oldest is greater than newest, the flow emits empty lists.
   */
  public override fun observeConfirmedWindow(
    chatId: Long,
    threadScope: String,
    oldestChatIdx: Long?,
    newestChatIdx: Long?,
  ): Flow<List<MessageEntity>> {
    // Each bound uses the `? IS NULL OR` pattern, which needs four placeholders for the two
    // bounds: positions 4 and 5 hold the lower bound, and positions 6 and 7 hold the upper bound.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND chatIdx IS NOT NULL
        |          AND (? IS NULL OR chatIdx >= ?)
        |          AND (? IS NULL OR chatIdx <= ?)
        |        ORDER BY chatIdx ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 3
        _stmt.bindText(_argIndex, threadScope)
        _argIndex = 4
        // oldestChatIdx is bound twice, once for the null test and once for `>=`. Both bindings
        // must carry the same value.
        if (oldestChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, oldestChatIdx)
        }
        _argIndex = 5
        if (oldestChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, oldestChatIdx)
        }
        _argIndex = 6
        // newestChatIdx is bound twice in the same way, for the null test and for `<=`.
        if (newestChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, newestChatIdx)
        }
        _argIndex = 7
        if (newestChatIdx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, newestChatIdx)
        }
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Since the query has no LIMIT, each emission reads every matching row. The size of the
        // list therefore grows with the width of the window.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpCmid: String?
          if (_stmt.isNull(_columnIndexOfCmid)) {
            _tmpCmid = null
          } else {
            _tmpCmid = _stmt.getText(_columnIndexOfCmid)
          }
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpChatIdx: Long?
          if (_stmt.isNull(_columnIndexOfChatIdx)) {
            _tmpChatIdx = null
          } else {
            _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
          }
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpSenderId: Long
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpServerTime: Long?
          if (_stmt.isNull(_columnIndexOfServerTime)) {
            _tmpServerTime = null
          } else {
            _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpThreadScope: String
          _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
          val _tmpIsOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          _tmpIsOutgoing = _tmp != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
          _tmpRecalled = _tmp_1 != 0
          _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps directly to Long, String or Boolean, so the DAO
   * needs no type converters.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
