/*
 * Runs a prepared query bound with a chat id and a message id on the given SQLite connection and
 * turns every result row into a GroupMessageReadMemberEntity, returning them in row order. The
 * class is a suspend function object: the caller supplies the SQL text, and the connection arrives
 * only when the object is invoked. Column positions are looked up by name once, before any row is
 * read, so the SQL may list its columns in any order but must return all thirteen names used
 * below. The statement is closed in a finally block, so it is released whether reading succeeds or
 * throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity

/**
 * _sql must contain exactly the placeholders bound in invoke: position 1 takes chatId and position
 * 2 takes messageId.
 */
internal class GroupRecoveryDaoImplMessageReadMembersClosure2(
    private val _sql: String,
    private val chatId: Long,
    private val messageId: Long,
) : suspend (SQLiteConnection) -> List<GroupMessageReadMemberEntity> {
    override suspend fun invoke(connection: SQLiteConnection): List<GroupMessageReadMemberEntity> {
        val _stmt = connection.prepare(_sql)
        // Placeholder positions start at 1; binding messageId before chatId would not fail, it
        // would just match different rows.
        var _argIndex = 1
        try {
            _stmt.bindLong(_argIndex, chatId)
            _argIndex = 2
            _stmt.bindLong(_argIndex, messageId)
            // Each lookup throws if the named column is missing from the result, so a mismatched
            // query fails here before any entity is built.
            val _columnIndexOfChatId = getColumnIndexOrThrow(_stmt, "chatId")
            val _columnIndexOfGroupId = getColumnIndexOrThrow(_stmt, "groupId")
            val _columnIndexOfMessageId = getColumnIndexOrThrow(_stmt, "messageId")
            val _columnIndexOfUserId = getColumnIndexOrThrow(_stmt, "userId")
            val _columnIndexOfUserName = getColumnIndexOrThrow(_stmt, "userName")
            val _columnIndexOfGroupAlias = getColumnIndexOrThrow(_stmt, "groupAlias")
            val _columnIndexOfGroupNickname = getColumnIndexOrThrow(_stmt, "groupNickname")
            val _columnIndexOfIcon = getColumnIndexOrThrow(_stmt, "icon")
            val _columnIndexOfIconGaussian = getColumnIndexOrThrow(_stmt, "iconGaussian")
            val _columnIndexOfRead = getColumnIndexOrThrow(_stmt, "read")
            val _columnIndexOfReadAt = getColumnIndexOrThrow(_stmt, "readAt")
            val _columnIndexOfSourceEventId = getColumnIndexOrThrow(_stmt, "sourceEventId")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
            // When no row matches, the caller gets this empty list rather than null.
            val _result = mutableListOf<GroupMessageReadMemberEntity>()
            while (_stmt.step()) {
                val _tmpChatId: Long
                _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
                val _tmpGroupId: Long
                _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
                val _tmpMessageId: Long
                _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
                val _tmpUserId: Long
                _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
                val _tmpUserName: String
                _tmpUserName = _stmt.getText(_columnIndexOfUserName)
                val _tmpGroupAlias: String
                _tmpGroupAlias = _stmt.getText(_columnIndexOfGroupAlias)
                val _tmpGroupNickname: String
                _tmpGroupNickname = _stmt.getText(_columnIndexOfGroupNickname)
                val _tmpIcon: String
                _tmpIcon = _stmt.getText(_columnIndexOfIcon)
                val _tmpIconGaussian: String
                _tmpIconGaussian = _stmt.getText(_columnIndexOfIconGaussian)
                val _tmpRead: Boolean
                val _tmp: Int
                // The flag is stored as an integer, so any nonzero value such as 2 reads as true
                // and only 0 reads as false.
                _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
                _tmpRead = _tmp != 0
                val _tmpReadAt: Long?
                if (_stmt.isNull(_columnIndexOfReadAt)) {
                    _tmpReadAt = null
                } else {
                    _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                }
                val _tmpSourceEventId: Long
                _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                val _item =
                    GroupMessageReadMemberEntity(_tmpChatId,_tmpGroupId,_tmpMessageId,_tmpUserId,_tmpUserName,_tmpGroupAlias,_tmpGroupNickname,_tmpIcon,_tmpIconGaussian,_tmpRead,_tmpReadAt,_tmpSourceEventId,_tmpUpdatedAt)
                _result.add(_item)
            }
            return _result
        } finally {
            // Runs after the return above as well as on any exception from binding, lookup or
            // reading.
            _stmt.close()
        }
    }
}
