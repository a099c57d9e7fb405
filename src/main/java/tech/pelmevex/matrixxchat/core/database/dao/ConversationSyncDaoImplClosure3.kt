/*
 * Binds a ConversationSyncMembershipEntity into a four-column INSERT on
 * conversation_sync_memberships, pairing a scope key and a chat id with snapshot and remote
 * revision strings. The base insert adapter prepares createQuery's SQL and calls bind per entity.
 * All four values are bound without null branches.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity

@Suppress("ktlint", "ktlint:standard:property-naming", "KotlinNativeAnnotationInDependentSharedSource", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "CanBeVal", "CascadeElse", "DEPRECATION", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "PrivatePropertyName", "RedundantModalityModifier", "UNCHECKED_CAST", "REDUNDANT_ELSE_IN_WHEN")
public class ConversationSyncDaoImplClosure3 internal constructor() : EntityInsertAdapter<ConversationSyncMembershipEntity>() {
	/**
	 * This is a plain INSERT, so if a unique constraint on these columns rejects a row, SQLite
	 * fails the statement rather than replacing the existing row.
	 */
	protected override fun createQuery(): String = "INSERT INTO `conversation_sync_memberships` (`scopeKey`,`chatId`,`snapshotRevision`,`remoteRevision`) VALUES (?,?,?,?)"

	protected override fun bind(statement: SQLiteStatement, entity: ConversationSyncMembershipEntity) {
		statement.bindText(index = 1, value = entity.scopeKey)
		statement.bindLong(index = 2, value = entity.chatId)
		statement.bindText(index = 3, value = entity.snapshotRevision)
		statement.bindText(index = 4, value = entity.remoteRevision)
	}
}
