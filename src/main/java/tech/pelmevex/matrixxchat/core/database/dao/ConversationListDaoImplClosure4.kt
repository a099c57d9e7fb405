/*
 * Overwrites an existing conversation_list_actions row from a ConversationListActionEntity. Room's
 * update adapter prepares the UPDATE from createQuery and calls bind for each entity, filling all
 * twelve columns and then the row key of the WHERE clause. Because every column is rewritten, the
 * entity must hold the full current state of the action, not just the fields that changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

class ConversationListDaoImplClosure4 internal constructor() :
    EntityDeleteOrUpdateAdapter<ConversationListActionEntity>() {
    protected override fun createQuery(): String =
        "UPDATE `conversation_list_actions` SET `actionKey` = ?,`operationId` = ?,`chatId` = ?,`kind` = ?,`desiredValue` = ?,`previousPinOverrideSort` = ?,`previousMuteOverride` = ?,`previousRemovedThroughChatIdx` = ?,`state` = ?,`attemptCount` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `actionKey` = ?"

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
        // A null previousMuteOverride binds NULL so the update can clear a stored value; otherwise
        // true is written as 1 and false as 0.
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
        statement.bindLong(10, entity.attemptCount.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        // The WHERE key reuses actionKey, so for key "a1" the statement sets actionKey = "a1" and
        // matches WHERE actionKey = "a1"; an entity whose key matches no row changes nothing.
        statement.bindText(13, entity.actionKey)
    }
}
