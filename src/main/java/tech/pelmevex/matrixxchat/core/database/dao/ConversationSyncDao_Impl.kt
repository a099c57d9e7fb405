/*
 * Implements the conversation sync DAO on a Room database: writes to the conversations,
 * conversation_sync_memberships and conversation_sync_states tables, plus read-only queries and
 * one observable state Flow. The two page-commit methods run the parent class's commit logic
 * inside one suspending transaction, so the upserts and deletes it makes commit or roll back
 * together. Every other method runs one SQL statement or one upsert adapter through
 * performSuspending on the shared database. Writes pass read-only false with a transaction; reads
 * pass read-only true with no transaction.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangesCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSnapshotCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome

public class ConversationSyncDao_Impl(
  __db: RoomDatabase,
) : ConversationSyncDao() {
  /**
   * The database handle set in init and used by every query, transaction and Flow below.
   */
  private val __db: RoomDatabase

  /**
   * Each upsert adapter pairs an insert adapter with an update adapter, so an existing row is
   * updated in place rather than rejected or duplicated.
   */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity> =
      EntityUpsertAdapter<ConversationEntity>(ConversationSyncDaoImplClosure(),
      ConversationSyncDaoImplClosure2())

  private val __upsertAdapterOfConversationSyncMembershipEntity:
      EntityUpsertAdapter<ConversationSyncMembershipEntity> =
      EntityUpsertAdapter<ConversationSyncMembershipEntity>(ConversationSyncDaoImplClosure3(),
      ConversationSyncDaoImplClosure4())

  private val __upsertAdapterOfConversationSyncStateEntity:
      EntityUpsertAdapter<ConversationSyncStateEntity> =
      EntityUpsertAdapter<ConversationSyncStateEntity>(ConversationSyncDaoImplClosure5(),
      ConversationSyncDaoImplClosure6())
  init {
    this.__db = __db
  }

  /**
   * Wraps the inherited commit in a suspending transaction, so a failure part-way through rolls
   * back every write from that page.
   */
  public override suspend fun commitSnapshotPage(commit: ChatSnapshotCommit): ChatSyncCommitOutcome = performInTransactionSuspending(__db, {
    super@ConversationSyncDao_Impl.commitSnapshotPage(commit)
  })

  /**
   * Same transaction wrapping as the snapshot commit, applied to an incremental changes page.
   */
  public override suspend fun commitChangesPage(commit: ChatChangesCommit): ChatSyncCommitOutcome = performInTransactionSuspending(__db, {
    super@ConversationSyncDao_Impl.commitChangesPage(commit)
  })

  public override suspend fun upsertConversations(items: List<ConversationEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, items)
  })

  public override suspend fun upsertMemberships(items: List<ConversationSyncMembershipEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationSyncMembershipEntity.upsert(_connection, items)
  })

  public override suspend fun upsertState(state: ConversationSyncStateEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationSyncStateEntity.upsert(_connection, state)
  })

  /**
   * Finds the sync state row for one scope, or null when none is stored, for example after
   * restartFromSnapshot.
   */
  public override suspend fun state(scopeKey: String): ConversationSyncStateEntity? {
    val _sql: String = "SELECT * FROM conversation_sync_states WHERE scopeKey = ?"
    return performSuspending(__db, true, false,
        ConversationSyncDaoImplStateClosure2(_sql, scopeKey))
  }

  public override fun observeState(scopeKey: String): Flow<ConversationSyncStateEntity?> {
    val _sql: String = "SELECT * FROM conversation_sync_states WHERE scopeKey = ?"
    // The Flow re-runs the query whenever conversation_sync_states changes and emits the row for
    // this scope, or null while it is absent.
    return createFlow(__db, false, arrayOf("conversation_sync_states"),
        ConversationSyncDaoImplObserveStateClosure(_sql, scopeKey))
  }

  /**
   * Removing the scope's state row is what makes the next sync start from a snapshot rather than
   * from stored progress.
   */
  public override suspend fun restartFromSnapshot(scopeKey: String) {
    val _sql: String = "DELETE FROM conversation_sync_states WHERE scopeKey = ?"
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplRestartFromSnapshotClosure2(_sql, scopeKey))
  }

  /**
   * Deletes the scope's memberships left over from other snapshot revisions. With scope "a" and
   * revision "r2", rows tagged "r1" go and rows tagged "r2" stay.
   */
  public override suspend fun deleteStaleMemberships(scopeKey: String, snapshotRevision: String) {
    val _sql: String = """
        |
        |        DELETE FROM conversation_sync_memberships
        |        WHERE scopeKey = ? AND snapshotRevision != ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplDeleteStaleMembershipsClosure2(_sql, scopeKey, snapshotRevision))
  }

  /**
   * Deletes only chats from the given list that came from the server (non-null sourceRevision) and
   * have no membership row in any scope. For ids [5, 7], where 5 still has a membership and 7 has
   * none and sourceRevision "r1", only 7 is removed. Rows with a null sourceRevision are never
   * touched.
   */
  public override suspend fun deleteRemoteOrphans(chatIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM conversations")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    // Writes one placeholder per id, so three ids produce three placeholders inside the IN list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND sourceRevision IS NOT NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("              SELECT 1 FROM conversation_sync_memberships membership")
    _stringBuilder.append("\n")
    _stringBuilder.append("              WHERE membership.chatId = conversations.chatId")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplDeleteRemoteOrphansClosure2(_sql, chatIds))
  }

  /**
   * Returns only the conversations that exist among the given ids.
   */
  public override suspend fun conversationsByIds(chatIds: List<Long>): List<ConversationEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM conversations WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false,
        ConversationSyncDaoImplConversationsByIdsClosure2(_sql, chatIds))
  }

  /**
   * Returns the subset of the given ids that have a queued DELETE list action.
   */
  public override suspend fun pendingDeleteChatIds(chatIds: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT chatId FROM conversation_list_actions")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE kind = 'DELETE' AND chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false,
        ConversationSyncDaoImplPendingDeleteChatIdsClosure2(_sql, chatIds))
  }

  /**
   * Uses the same filter as deleteStaleMemberships, so calling it first lists the chats whose
   * memberships that delete would remove.
   */
  public override suspend fun staleMembershipChatIds(scopeKey: String, snapshotRevision: String):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT chatId FROM conversation_sync_memberships
        |        WHERE scopeKey = ? AND snapshotRevision != ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false,
        ConversationSyncDaoImplStaleMembershipChatIdsClosure2(_sql, scopeKey, snapshotRevision))
  }

  /**
   * Returns the scope's chat ids sorted ascending.
   */
  public override suspend fun membershipChatIds(scopeKey: String): List<Long> {
    val _sql: String = """
        |
        |        SELECT chatId FROM conversation_sync_memberships
        |        WHERE scopeKey = ?
        |        ORDER BY chatId ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false,
        ConversationSyncDaoImplMembershipChatIdsClosure2(_sql, scopeKey))
  }

  public override suspend fun deleteMembership(scopeKey: String, chatId: Long) {
    val _sql: String = "DELETE FROM conversation_sync_memberships WHERE scopeKey = ? AND chatId = ?"
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplDeleteMembershipClosure2(_sql, scopeKey, chatId))
  }

  /**
   * Unlike deleteMembership, this removes the chat's membership in every scope.
   */
  public override suspend fun deleteAllMemberships(chatId: Long) {
    val _sql: String = "DELETE FROM conversation_sync_memberships WHERE chatId = ?"
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplDeleteAllMembershipsClosure2(_sql, chatId))
  }

  public override suspend fun deleteConversation(chatId: Long) {
    val _sql: String = "DELETE FROM conversations WHERE chatId = ?"
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplDeleteConversationClosure2(_sql, chatId))
  }

  /**
   * archiveAtChatIdx is copied from the row's own maxChatIdx at update time. For example,
   * maxChatIdx 42 becomes archiveAtChatIdx 42. An unknown chatId updates nothing.
   */
  public override suspend fun markConversationArchived(chatId: Long, revision: String) {
    val _sql: String = """
        |
        |        UPDATE conversations
        |        SET archived = 1,
        |            archiveKind = 'REMOTE',
        |            archiveAtChatIdx = maxChatIdx,
        |            sourceRevision = ?
        |        WHERE chatId = ?
        |        
        """.trimMargin()
    // The revision is passed before chatId, matching the order of the two placeholders in the
    // statement.
    return performSuspending(__db, false, true,
        ConversationSyncDaoImplMarkConversationArchivedClosure2(_sql, revision, chatId))
  }

  /**
   * Neither list names any converter class, so this DAO needs no column or return-type converters.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
