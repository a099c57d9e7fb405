/*
 * Updates the row of conversation_sync_memberships identified by the composite pair scopeKey and
 * chatId, overwriting all four columns from the entity. bind fills the four SET placeholders
 * first, then the two WHERE placeholders from the same two properties. As a result the key columns
 * are rewritten with their own values, and only the two revision strings can actually change.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity

@Suppress("ktlint", "ktlint:standard:property-naming", "KotlinNativeAnnotationInDependentSharedSource", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "CanBeVal", "CascadeElse", "DEPRECATION", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "PrivatePropertyName", "RedundantModalityModifier", "UNCHECKED_CAST", "REDUNDANT_ELSE_IN_WHEN")
public class ConversationSyncDaoImplClosure4 internal constructor() : EntityDeleteOrUpdateAdapter<ConversationSyncMembershipEntity>() {
	protected override fun createQuery(): String = "UPDATE `conversation_sync_memberships` SET `scopeKey` = ?,`chatId` = ?,`snapshotRevision` = ?,`remoteRevision` = ? WHERE `scopeKey` = ? AND `chatId` = ?"

	protected override fun bind(statement: SQLiteStatement, entity: ConversationSyncMembershipEntity) {
		statement.bindText(index = 1, value = entity.scopeKey)
		statement.bindLong(index = 2, value = entity.chatId)
		statement.bindText(index = 3, value = entity.snapshotRevision)
		statement.bindText(index = 4, value = entity.remoteRevision)
		// Indexes 5 and 6 are the WHERE pair, and both come from the entity's own key. For
		// example, scopeKey S with chatId 7 matches only the row where both columns equal those
		// values; a row that matches only one of them is left alone.
		statement.bindText(index = 5, value = entity.scopeKey)
		statement.bindLong(index = 6, value = entity.chatId)
	}
}
