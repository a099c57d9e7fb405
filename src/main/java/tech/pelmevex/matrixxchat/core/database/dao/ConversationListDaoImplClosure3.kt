/*
 * Writes a ConversationListActionEntity as a plain INSERT into the conversation_list_actions
 * table. Room's insert adapter prepares the SQL from createQuery and calls bind for each entity to
 * fill the twelve placeholders in column order. With no conflict clause, SQLite's default handling
 * applies when a new row breaks a uniqueness constraint.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

class ConversationListDaoImplClosure3 internal constructor() :
    EntityInsertAdapter<ConversationListActionEntity>() {
    protected override fun createQuery(): String =
        "INSERT INTO `conversation_list_actions` (`actionKey`,`operationId`,`chatId`,`kind`,`desiredValue`,`previousPinOverrideSort`,`previousMuteOverride`,`previousRemovedThroughChatIdx`,`state`,`attemptCount`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConversationListActionEntity) {
        statement.bindText(1, entity.actionKey)
        statement.bindText(2, entity.operationId)
        statement.bindLong(3, entity.chatId)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.desiredValue)
        val _tmpPreviousPinOverrideSort: Long? = entity.previousPinOverrideSort
        if (_tmpPreviousPinOverrideSort == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpPreviousPinOverrideSort)
        }
        val _tmpPreviousMuteOverride: Boolean? = entity.previousMuteOverride
        // previousMuteOverride keeps three states: null binds NULL, true binds 1 and false binds
        // 0; the action reader maps 0 back to false and any nonzero value to true.
        val _tmp: Int? = if (_tmpPreviousMuteOverride == null) null else (if (_tmpPreviousMuteOverride) 1 else 0)
        if (_tmp == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmp.toLong())
        }
        val _tmpPreviousRemovedThroughChatIdx: Long? = entity.previousRemovedThroughChatIdx
        if (_tmpPreviousRemovedThroughChatIdx == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _tmpPreviousRemovedThroughChatIdx)
        }
        statement.bindText(9, entity.state)
        // attemptCount is an Int widened with toLong for bindLong.
        statement.bindLong(10, entity.attemptCount.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
    }
}
