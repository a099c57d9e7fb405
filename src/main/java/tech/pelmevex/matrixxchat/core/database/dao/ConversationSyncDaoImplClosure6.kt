/*
 * Overwrites the row in conversation_sync_states whose scopeKey matches the entity, replacing all
 * 15 columns. bind fills the SET list with the same conversions as the insert adapter, then binds
 * scopeKey again as the 16th placeholder for the WHERE clause. Because both come from one
 * property, the key is rewritten with its own value, so this statement cannot move a row to
 * another scope. An unknown scopeKey updates zero rows.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity

@Suppress("ktlint", "ktlint:standard:property-naming", "KotlinNativeAnnotationInDependentSharedSource", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "CanBeVal", "CascadeElse", "DEPRECATION", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "PrivatePropertyName", "RedundantModalityModifier", "UNCHECKED_CAST", "REDUNDANT_ELSE_IN_WHEN")
public class ConversationSyncDaoImplClosure6 internal constructor() : EntityDeleteOrUpdateAdapter<ConversationSyncStateEntity>() {
	/**
	 * Every column is set, so a cursor or revision left null on the entity is cleared to NULL
	 * instead of keeping its old value.
	 */
	protected override fun createQuery(): String = "UPDATE `conversation_sync_states` SET `scopeKey` = ?,`contractVersion` = ?,`includeArchived` = ?,`workspaceId` = ?,`phase` = ?,`snapshotRevision` = ?,`nextSnapshotCursor` = ?,`changeCursor` = ?,`lastAppliedSequence` = ?,`lastWatermark` = ?,`lastServerTime` = ?,`lastRequestKind` = ?,`lastRequestCursorKey` = ?,`lastResponseDigest` = ?,`updatedAt` = ? WHERE `scopeKey` = ?"

	protected override fun bind(statement: SQLiteStatement, entity: ConversationSyncStateEntity) {
		statement.bindText(index = 1, value = entity.scopeKey)
		statement.bindText(index = 2, value = entity.contractVersion)
		// includeArchived uses the same 1 or 0 encoding as the insert adapter.
		val _tmp: Int = if (entity.includeArchived) 1 else 0
		statement.bindLong(index = 3, value = _tmp.toLong())
		// A null workspaceId overwrites any stored id with NULL.
		val _tmpworkspaceId: Long? = entity.workspaceId
		if (_tmpworkspaceId == null) {
			statement.bindNull(index = 4)
		} else {
			statement.bindLong(index = 4, value = _tmpworkspaceId)
		}
		statement.bindText(index = 5, value = entity.phase)
		val _tmpsnapshotRevision: String? = entity.snapshotRevision
		if (_tmpsnapshotRevision == null) {
			statement.bindNull(index = 6)
		} else {
			statement.bindText(index = 6, value = _tmpsnapshotRevision)
		}
		val _tmpnextSnapshotCursor: String? = entity.nextSnapshotCursor
		if (_tmpnextSnapshotCursor == null) {
			statement.bindNull(index = 7)
		} else {
			statement.bindText(index = 7, value = _tmpnextSnapshotCursor)
		}
		val _tmpchangeCursor: String? = entity.changeCursor
		if (_tmpchangeCursor == null) {
			statement.bindNull(index = 8)
		} else {
			statement.bindText(index = 8, value = _tmpchangeCursor)
		}
		// The counters and server time are always rewritten with the entity's current values.
		statement.bindLong(index = 9, value = entity.lastAppliedSequence)
		statement.bindLong(index = 10, value = entity.lastWatermark)
		statement.bindLong(index = 11, value = entity.lastServerTime)
		val _tmplastRequestKind: String? = entity.lastRequestKind
		if (_tmplastRequestKind == null) {
			statement.bindNull(index = 12)
		} else {
			statement.bindText(index = 12, value = _tmplastRequestKind)
		}
		val _tmplastRequestCursorKey: String? = entity.lastRequestCursorKey
		if (_tmplastRequestCursorKey == null) {
			statement.bindNull(index = 13)
		} else {
			statement.bindText(index = 13, value = _tmplastRequestCursorKey)
		}
		val _tmplastResponseDigest: String? = entity.lastResponseDigest
		if (_tmplastResponseDigest == null) {
			statement.bindNull(index = 14)
		} else {
			statement.bindText(index = 14, value = _tmplastResponseDigest)
		}
		statement.bindLong(index = 15, value = entity.updatedAt)
		// Index 16 is the WHERE placeholder and must come after the 15 SET values. Binding it from
		// any other field would update a different scope's row or none at all.
		statement.bindText(index = 16, value = entity.scopeKey)
	}
}
