/*
 * Wires MatrixDatabase to Room. Each abstract DAO accessor returns a lazily built implementation
 * bound to this database. The invalidation tracker and table clearing are both driven by a single
 * table list. No auto-migrations or auto-migration specs are declared, and the required-converter
 * map tells Room which converter classes each DAO needs.
 */
package tech.pelmevex.matrixxchat.core.database

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao
import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.ConversationSyncDao
import tech.pelmevex.matrixxchat.core.database.dao.ConversationSyncDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.GroupRecoveryDao
import tech.pelmevex.matrixxchat.core.database.dao.GroupRecoveryDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.HistoryDao
import tech.pelmevex.matrixxchat.core.database.dao.HistoryDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.MessageDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.MessageUndoDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageUndoDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.OutboxDao
import tech.pelmevex.matrixxchat.core.database.dao.OutboxDao_Impl
import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao
import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao_Impl

/**
 * Room implementation of MatrixDatabase, found by name and built through its no-argument
 * constructor by Room.databaseBuilder. Each DAO is created once, on first use.
 */
public class MatrixDatabase_Impl : MatrixDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still build only one DAO
   * per database; every DAO field below follows the same pattern.
   */
  private val _conversationListDao: Lazy<ConversationListDao> = lazy {
    ConversationListDao_Impl(this)
  }

  private val _conversationSyncDao: Lazy<ConversationSyncDao> = lazy {
    ConversationSyncDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _messageWriteDao: Lazy<MessageWriteDao> = lazy {
    MessageWriteDao_Impl(this)
  }

  private val _messageUndoDao: Lazy<MessageUndoDao> = lazy {
    MessageUndoDao_Impl(this)
  }

  private val _historyDao: Lazy<HistoryDao> = lazy {
    HistoryDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _realtimeDao: Lazy<RealtimeDao> = lazy {
    RealtimeDao_Impl(this)
  }

  private val _groupRecoveryDao: Lazy<GroupRecoveryDao> = lazy {
    GroupRecoveryDao_Impl(this)
  }

  /**
   * Each call returns a new delegate instance bound to this database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate =
      MatrixDatabaseImplCreateOpenDelegate_openDelegateClosure(this)

  /**
   * No shadow tables and no views are declared, so the tracker knows exactly the tables in
   * TABLE_NAMES. A flow over a table missing from that list cannot be notified.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLE_NAMES)
  }

  /**
   * The true argument tells performClear that the schema has foreign keys; every table in
   * TABLE_NAMES is emptied.
   */
  public override suspend fun clearAllTables() {
    performClear(this, true, *TABLE_NAMES)
  }

  /**
   * The open delegate is a class of its own, so it reaches the protected tracker set-up through
   * this member.
   */
  internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  /**
   * Each DAO maps to the converter classes it needs, and Room checks these against the converters
   * supplied to the builder. ConversationListDao_Impl reports none.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationListDao::class, ConversationListDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(ConversationSyncDao::class, ConversationSyncDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(MessageWriteDao::class, MessageWriteDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(MessageUndoDao::class, MessageUndoDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(HistoryDao::class, HistoryDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(RealtimeDao::class, RealtimeDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(GroupRecoveryDao::class, GroupRecoveryDao_Impl.getRequiredColumnConverters())
    return _typeConvertersMap
  }

  /**
   * With no auto-migrations, any change of schema version has to come from Migration objects given
   * to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      emptySet()

  public override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  /**
   * Each accessor returns the single instance held by its lazy field.
   */
  public override fun conversationDao(): ConversationListDao = _conversationListDao.value

  public override fun conversationSyncDao(): ConversationSyncDao = _conversationSyncDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun messageWriteDao(): MessageWriteDao = _messageWriteDao.value

  public override fun messageUndoDao(): MessageUndoDao = _messageUndoDao.value

  public override fun historyDao(): HistoryDao = _historyDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value

  public override fun realtimeDao(): RealtimeDao = _realtimeDao.value

  public override fun groupRecoveryDao(): GroupRecoveryDao = _groupRecoveryDao.value

  /**
   * The same array feeds both the tracker and clearAllTables, so a table left off it is neither
   * observed nor cleared.
   */
  private companion object {
    // Parents come before children, so clearing with foreign keys on deletes in a valid order.
    val TABLE_NAMES: Array<String> = arrayOf("conversations", "conversation_list_actions",
        "conversation_sync_states", "conversation_sync_memberships", "messages",
        "message_undo_actions", "outbox_operations", "history_windows", "sync_gaps",
        "realtime_checkpoints", "realtime_events", "realtime_backfills",
        "group_message_read_states", "group_message_read_members", "group_thread_settings",
        "group_threads")
  }
}
