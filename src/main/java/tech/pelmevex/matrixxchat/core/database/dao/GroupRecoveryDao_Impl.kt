/*
 * Data access for group read receipts and group threads, backed by the one RoomDatabase handle
 * captured at construction. The two public merges run the parent class's default logic inside a
 * single transaction. Each upsert adapter pairs an insert adapter with an update adapter, so a row
 * whose key already exists is rewritten rather than duplicated. The plain reads open a read-only
 * connection without a transaction of their own, while the upserts and deletes run inside one.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadSnapshotPatch

public class GroupRecoveryDao_Impl(
  __db: RoomDatabase,
) : GroupRecoveryDao() {
  private val __db: RoomDatabase

  /**
   * Upsert for read counts: the INSERT adapter runs first, and if the chatId and messageId key
   * already exists, the UPDATE adapter rewrites that row in place.
   */
  private val __upsertAdapterOfGroupMessageReadStateEntity:
      EntityUpsertAdapter<GroupMessageReadStateEntity> =
      EntityUpsertAdapter<GroupMessageReadStateEntity>(GroupRecoveryDaoImplClosure(),
      GroupRecoveryDaoImplClosure2())

  private val __upsertAdapterOfGroupMessageReadMemberEntity:
      EntityUpsertAdapter<GroupMessageReadMemberEntity> =
      EntityUpsertAdapter<GroupMessageReadMemberEntity>(GroupRecoveryDaoImplClosure3(),
      GroupRecoveryDaoImplClosure4())

  private val __upsertAdapterOfGroupThreadSettingsEntity:
      EntityUpsertAdapter<GroupThreadSettingsEntity> =
      EntityUpsertAdapter<GroupThreadSettingsEntity>(GroupRecoveryDaoImplClosure5(),
      GroupRecoveryDaoImplClosure6())

  private val __upsertAdapterOfGroupThreadEntity: EntityUpsertAdapter<GroupThreadEntity> =
      EntityUpsertAdapter<GroupThreadEntity>(GroupRecoveryDaoImplClosure7(),
      GroupRecoveryDaoImplClosure8())
  init {
    this.__db = __db
  }

  /**
   * Runs the parent's merge in one transaction, so if any step throws, none of the patches' writes
   * are kept.
   */
  public override suspend fun mergeMessageReadStates(patches: List<GroupMessageReadStatePatch>): Unit = performInTransactionSuspending(__db, {
    super@GroupRecoveryDao_Impl.mergeMessageReadStates(patches)
  })

  public override suspend fun mergeThreadSnapshot(snapshot: GroupThreadSnapshotPatch): Unit = performInTransactionSuspending(__db, {
    super@GroupRecoveryDao_Impl.mergeThreadSnapshot(snapshot)
  })

  /**
   * The flags passed are read-only false and in-transaction true, so each upsert batch commits or
   * fails as a whole.
   */
  protected override suspend fun upsertMessageReadStates(states: List<GroupMessageReadStateEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfGroupMessageReadStateEntity.upsert(_connection, states)
  })

  protected override suspend fun upsertMessageReadMembers(members: List<GroupMessageReadMemberEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfGroupMessageReadMemberEntity.upsert(_connection, members)
  })

  /**
   * Returns how many member rows were removed, which is 0 when the message had none.
   */
  protected override suspend fun deleteMessageReadMembers(chatId: Long, messageId: Long): Int {
    val _sql: String = "DELETE FROM group_message_read_members WHERE chatId = ? AND messageId = ?"
    return performSuspending(__db, false, true,
        GroupRecoveryDaoImplDeleteMessageReadMembersClosure2(_sql, chatId, messageId))
  }

  protected override suspend fun upsertThreadSettings(settings: GroupThreadSettingsEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfGroupThreadSettingsEntity.upsert(_connection, settings)
  })

  protected override suspend fun upsertThreads(threads: List<GroupThreadEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfGroupThreadEntity.upsert(_connection, threads)
  })

  protected override suspend fun deleteThreads(groupId: Long): Int {
    val _sql: String = "DELETE FROM group_threads WHERE groupId = ?"
    return performSuspending(__db, false, true, GroupRecoveryDaoImplDeleteThreadsClosure2(_sql,
        groupId))
  }

  public override suspend fun messageReadState(chatId: Long, messageId: Long):
      GroupMessageReadStateEntity? {
    val _sql: String = "SELECT * FROM group_message_read_states WHERE chatId = ? AND messageId = ?"
    return performSuspending(__db, true, false,
        GroupRecoveryDaoImplMessageReadStateClosure2(_sql, chatId, messageId))
  }

  public override suspend fun messageReadMembers(chatId: Long, messageId: Long):
      List<GroupMessageReadMemberEntity> {
    // readAt IS NULL yields 0 for read members and 1 for unread ones. With readAt values 300, NULL
    // and 100, the order is 100, then 300, then the NULL row, and userId breaks ties.
    val _sql: String =
        "SELECT * FROM group_message_read_members WHERE chatId = ? AND messageId = ? ORDER BY readAt IS NULL ASC, readAt ASC, userId ASC"
    return performSuspending(__db, true, false,
        GroupRecoveryDaoImplMessageReadMembersClosure2(_sql, chatId, messageId))
  }

  public override suspend fun threads(groupId: Long): List<GroupThreadEntity> {
    // The default thread comes first, then pinned threads, then larger sortOrder, newer updateTime
    // and larger threadId. Each key only breaks ties left by the one before it.
    val _sql: String =
        "SELECT * FROM group_threads WHERE groupId = ? ORDER BY isDefault DESC, pinned DESC, sortOrder DESC, updateTime DESC, threadId DESC"
    return performSuspending(__db, true, false, GroupRecoveryDaoImplThreadsClosure2(_sql, groupId))
  }

  /**
   * Returns null when the group has no settings row.
   */
  public override suspend fun threadSettings(groupId: Long): GroupThreadSettingsEntity? {
    val _sql: String = "SELECT * FROM group_thread_settings WHERE groupId = ?"
    return performSuspending(__db, true, false,
        GroupRecoveryDaoImplThreadSettingsClosure2(_sql, groupId))
  }

  public companion object {
    /**
     * Both lists are empty because these queries need no type converters.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
