/*
 * Fetches at most one read-state row for a chat id and message id and maps it to a
 * GroupMessageReadStateEntity, or returns null when the query yields no rows. The two placeholders
 * are bound in order, column positions are resolved by name, and a single step decides between
 * building an entity and null. The statement is closed in finally on every path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity

internal class GroupRecoveryDaoImplMessageReadStateClosure2(
    private val _sql: String,
    private val chatId: Long,
    private val messageId: Long,
) : suspend (SQLiteConnection) -> GroupMessageReadStateEntity? {
    override suspend fun invoke(connection: SQLiteConnection): GroupMessageReadStateEntity? {
        val _stmt = connection.prepare(_sql)
        var _argIndex = 1
        try {
            _stmt.bindLong(_argIndex, chatId)
            _argIndex = 2
            // Position 2 must be the message id placeholder; the order follows the order of the
            // SQL text.
            _stmt.bindLong(_argIndex, messageId)
            val _columnIndexOfChatId = getColumnIndexOrThrow(_stmt, "chatId")
            val _columnIndexOfGroupId = getColumnIndexOrThrow(_stmt, "groupId")
            val _columnIndexOfMessageId = getColumnIndexOrThrow(_stmt, "messageId")
            val _columnIndexOfReadCount = getColumnIndexOrThrow(_stmt, "readCount")
            val _columnIndexOfUnreadCount = getColumnIndexOrThrow(_stmt, "unreadCount")
            val _columnIndexOfTotalCount = getColumnIndexOrThrow(_stmt, "totalCount")
            val _columnIndexOfSourceEventId = getColumnIndexOrThrow(_stmt, "sourceEventId")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
            val _result: GroupMessageReadStateEntity?
            if (_stmt.step()) {
                val _tmpChatId: Long
                _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
                val _tmpGroupId: Long
                _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
                val _tmpMessageId: Long
                _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
                val _tmpReadCount: Int
                // toInt keeps the low 32 bits of the stored Long, so a count of 4294967301 (2^32 +
                // 5) would come back as 5.
                _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
                val _tmpUnreadCount: Int
                _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
                val _tmpTotalCount: Int
                _tmpTotalCount = _stmt.getLong(_columnIndexOfTotalCount).toInt()
                val _tmpSourceEventId: Long
                _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                _result =
                    GroupMessageReadStateEntity(_tmpChatId,_tmpGroupId,_tmpMessageId,_tmpReadCount,_tmpUnreadCount,_tmpTotalCount,_tmpSourceEventId,_tmpUpdatedAt)
            } else {
                // Null means no row matched; the caller cannot tell this apart from a state that
                // was never written.
                _result = null
            }
            return _result
        } finally {
            // Closing here covers the early return inside try as well as a throw from
            // getColumnIndexOrThrow.
            _stmt.close()
        }
    }
}
