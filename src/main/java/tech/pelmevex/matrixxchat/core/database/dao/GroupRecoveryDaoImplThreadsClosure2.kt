/*
 * Runs one prepared SQL query against a supplied connection and turns every result row into a
 * GroupThreadEntity, keeping the rows' order. The caller gives the SQL text and a group id when it
 * builds the object, then invokes it with an open SQLiteConnection. A call prepares the statement,
 * binds the id, finds each column's index by name once, reads row after row into entities and
 * closes the statement when it is done.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity

/**
 * Holds only the two constructor values, so one instance can be invoked again and again, and each
 * call prepares its own statement.
 */
internal class GroupRecoveryDaoImplThreadsClosure2(
	private val _sql: String,
	private val groupId: Long,
) : suspend (SQLiteConnection) -> List<GroupThreadEntity> {
	/**
	 * Returns a new list on each call, and an empty list, not null, when no row matches.
	 */
	override suspend fun invoke(_connection: SQLiteConnection): List<GroupThreadEntity> {
		// Prepared before the try, so if preparing throws there is no statement for the finally
		// block to close.
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		// SQLite parameter indexes start at 1, so _sql must contain a placeholder at position 1
		// for the bind below to succeed.
		var _argIndex: Int = 1
		try {
			_stmt.bindLong(_argIndex, groupId)
			// Lookups are by name, so the column order in the query does not matter and extra
			// columns are ignored. A missing column throws before any row is read.
			val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
			val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
			val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
			val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
			val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
			val _columnIndexOfIconColor: Int = getColumnIndexOrThrow(_stmt, "iconColor")
			val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
			val _columnIndexOfCreatorId: Int = getColumnIndexOrThrow(_stmt, "creatorId")
			val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
			val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt, "lastMessagePreview")
			val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
			val _columnIndexOfLatestChatIdx: Int = getColumnIndexOrThrow(_stmt, "latestChatIdx")
			val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
			val _columnIndexOfMentionedCount: Int = getColumnIndexOrThrow(_stmt, "mentionedCount")
			val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
			val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "muteUntil")
			val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
			val _columnIndexOfReadChatIdx: Int = getColumnIndexOrThrow(_stmt, "readChatIdx")
			val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
			val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
			val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
			val _columnIndexOfThreadVersion: Int = getColumnIndexOrThrow(_stmt, "threadVersion")
			val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
			val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "sourceEventId")
			// Filled in the order that step() returns rows, so any ordering comes only from the
			// SQL text.
			val _result: MutableList<GroupThreadEntity> = mutableListOf()
			// step() returns false once the rows run out, which ends the loop.
			while (_stmt.step()) {
				val _item: GroupThreadEntity
				val _tmpGroupId: Long
				_tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
				val _tmpThreadId: Long
				_tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
				val _tmpChatId: Long
				_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
				val _tmpName: String
				_tmpName = _stmt.getText(_columnIndexOfName)
				val _tmpIcon: String
				_tmpIcon = _stmt.getText(_columnIndexOfIcon)
				val _tmpIconColor: String
				_tmpIconColor = _stmt.getText(_columnIndexOfIconColor)
				val _tmpIsDefault: Boolean
				val _tmp: Int
				// Booleans are stored as integers. 0 gives false and any other value gives true,
				// for example 1 or 2.
				_tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
				_tmpIsDefault = _tmp != 0
				val _tmpStatus: Int
				_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
				val _tmpSortOrder: Long
				_tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
				val _tmpCreatorId: Long
				_tmpCreatorId = _stmt.getLong(_columnIndexOfCreatorId)
				val _tmpMessageCount: Int
				// The Int fields keep only the low 32 bits of the stored 64-bit value. A stored
				// 4294967297 becomes 1.
				_tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
				val _tmpLastMessagePreview: String
				_tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
				val _tmpLastMessageTime: Long
				_tmpLastMessageTime = _stmt.getLong(_columnIndexOfLastMessageTime)
				val _tmpLatestChatIdx: Long
				_tmpLatestChatIdx = _stmt.getLong(_columnIndexOfLatestChatIdx)
				val _tmpUnreadCount: Int
				_tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
				val _tmpMentionedCount: Int
				_tmpMentionedCount = _stmt.getLong(_columnIndexOfMentionedCount).toInt()
				val _tmpMuted: Boolean
				val _tmp_1: Int
				_tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
				_tmpMuted = _tmp_1 != 0
				val _tmpMuteUntil: Long
				_tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
				val _tmpPinned: Boolean
				val _tmp_2: Int
				_tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
				_tmpPinned = _tmp_2 != 0
				val _tmpReadChatIdx: Long
				_tmpReadChatIdx = _stmt.getLong(_columnIndexOfReadChatIdx)
				val _tmpMarkedUnread: Boolean
				val _tmp_3: Int
				_tmp_3 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
				_tmpMarkedUnread = _tmp_3 != 0
				val _tmpCreateTime: Long
				_tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
				val _tmpUpdateTime: Long
				_tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
				val _tmpThreadVersion: Long
				_tmpThreadVersion = _stmt.getLong(_columnIndexOfThreadVersion)
				val _tmpSnapshotVersion: Long
				_tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion)
				val _tmpSourceEventId: Long
				_tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
				// Arguments are passed by position. Many of them share the type Long, so a wrong
				// order would compile but put values in the wrong fields.
				_item = GroupThreadEntity(_tmpGroupId,_tmpThreadId,_tmpChatId,_tmpName,_tmpIcon,_tmpIconColor,_tmpIsDefault,_tmpStatus,_tmpSortOrder,_tmpCreatorId,_tmpMessageCount,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpLatestChatIdx,_tmpUnreadCount,_tmpMentionedCount,_tmpMuted,_tmpMuteUntil,_tmpPinned,_tmpReadChatIdx,_tmpMarkedUnread,_tmpCreateTime,_tmpUpdateTime,_tmpThreadVersion,_tmpSnapshotVersion,_tmpSourceEventId)
				_result.add(_item)
			}
			// The list is fully built before the finally block runs, so closing the statement does
			// not affect what is returned.
			return _result
		} finally {
			// Runs on both a normal return and a thrown exception, so a failed column lookup or
			// read still releases the statement.
			_stmt.close()
		}
	}
}
