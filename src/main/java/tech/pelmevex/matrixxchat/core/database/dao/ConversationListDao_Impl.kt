/*
 * Implements ConversationListDao over Room. The visible list is paged by a hand-built PagingSource
 * whose LIMIT/OFFSET window and keys are computed in load. Counts, share destinations and single
 * chats are exposed as flows that query again after writes to the conversations table. Writes run
 * through upsert adapters or single UPDATE/DELETE statements, each in a write transaction, and
 * reads run read-only outside a transaction. The paging and counting queries share VISIBLE_WHERE,
 * so both bind the same six leading values in the same order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

/**
 * Takes the RoomDatabase that every query and flow here runs against.
 */
public class ConversationListDao_Impl(
  __db: RoomDatabase,
) : ConversationListDao() {
  private val __db: RoomDatabase

  /**
   * Room's upsert adapter tries the insert first and falls back to the update when a unique key
   * already exists; the two closures supply those two statements.
   */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity> =
      EntityUpsertAdapter<ConversationEntity>(ConversationListDaoImplClosure(),
      ConversationListDaoImplClosure2())

  private val __upsertAdapterOfConversationListActionEntity:
      EntityUpsertAdapter<ConversationListActionEntity> =
      EntityUpsertAdapter<ConversationListActionEntity>(ConversationListDaoImplClosure3(),
      ConversationListDaoImplClosure4())
  init {
    this.__db = __db
  }

  /**
   * Pages the visible list by LIMIT/OFFSET over the same WHERE clause as observeVisibleCount; a
   * write to conversations or their staged actions invalidates the source, and the pager then
   * reloads from the key nearest the last position read.
   */
  public override fun pagingSource(
    archivedOnly: Boolean,
    unreadOnly: Boolean,
    searchQuery: String,
    raiseDraftActivity: Boolean,
    raiseLocalActivity: Boolean,
  ): PagingSource<Int, ConversationEntity> {
    // There are ten placeholders: six from VISIBLE_WHERE, two activity switches in the CASE, then
    // LIMIT and OFFSET. With both switches on, localActivityAt 500, lastActivityAt 400 and
    // draftUpdatedAt 450 sort by 500; with only the draft switch on, by 450; with neither, by 400.
    // A set pinOverrideSort replaces serverSort as the first key, and chatId breaks ties.
    val _sql: String = """
        |
        |        SELECT * FROM conversations
        |        $VISIBLE_WHERE
        |        ORDER BY COALESCE(pinOverrideSort, serverSort) DESC,
        |        CASE WHEN ? = 1 AND COALESCE(localActivityAt, 0) > MAX(lastActivityAt, COALESCE(draftUpdatedAt, 0)) THEN localActivityAt
        |            WHEN ? = 1 AND COALESCE(draftUpdatedAt, 0) > lastActivityAt THEN draftUpdatedAt
        |            ELSE lastActivityAt END DESC, chatId DESC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return object : PagingSource<Int, ConversationEntity>() {
      // The table watch for this source; it stays null until the first load.
      private var observer: Job? = null

      // Centres the reload on the last position read: an anchor of 50 with initialLoadSize 60
      // gives key 20, so rows 20 to 79 load again. Near the top the key is floored at 0.
      override fun getRefreshKey(state: PagingState<Int, ConversationEntity>): Int? =
          state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }

      override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ConversationEntity> {
        if (observer == null) {
          // The first load starts watching the tables; the first change invalidates this source
          // and stops the watch.
          observer = __db.getCoroutineScope().launch {
            // emitInitialState = false makes first() wait for a real change instead of returning
            // at once.
            __db.invalidationTracker.createFlow("conversations", "conversation_list_actions",
                emitInitialState = false).first()
            invalidate()
          }
          // Invalidation from any cause, such as a refresh, cancels the watch, so the watch does
          // not outlive this source.
          registerInvalidatedCallback { observer?.cancel() }
        }
        // A null key, as on the initial load, starts at offset 0.
        val key: Int = params.key ?: 0
        // A prepend key is the offset where the loaded range starts, so the page before it ends
        // there and may be shorter than loadSize near the top.
        val limit: Int = if (params is LoadParams.Prepend) minOf(key, params.loadSize) else params.loadSize
        // With key 30 and loadSize 20, the prepend reads 20 rows from offset 10; with key 15 it
        // reads 15 rows from offset 0.
        val offset: Int = if (params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
        val _query = RoomRawQuery(_sql) { _stmt ->
          _stmt.bindLong(1, if (archivedOnly) 1L else 0L)
          _stmt.bindLong(2, if (archivedOnly) 1L else 0L)
          _stmt.bindLong(3, if (unreadOnly) 1L else 0L)
          _stmt.bindText(4, searchQuery)
          _stmt.bindText(5, searchQuery)
          _stmt.bindText(6, searchQuery)
          // The CASE tests raiseLocalActivity first, so that switch binds to 7 and
          // raiseDraftActivity to 8, the reverse of their parameter order.
          _stmt.bindLong(7, if (raiseLocalActivity) 1L else 0L)
          _stmt.bindLong(8, if (raiseDraftActivity) 1L else 0L)
          _stmt.bindLong(9, limit.toLong())
          _stmt.bindLong(10, offset.toLong())
        }
        val _rows: List<ConversationEntity> = performSuspending(__db, true, false,
            ConversationListDaoImplPagingSourceClosure1x1(_query))
        // prevKey is the offset itself, which the prepend branch reads back, and it is null at
        // offset 0. A short page ends paging: with limit 20, 20 rows at offset 40 give nextKey 60,
        // while 12 rows give null. A final page that is exactly full costs one more load that
        // returns no rows.
        return LoadResult.Page(
          data = _rows,
          prevKey = if (offset > 0) offset else null,
          nextKey = if (_rows.size < limit) null else offset + _rows.size,
        )
      }
    }
  }

  /**
   * Counts with the same WHERE clause and bind order as pagingSource, so the count matches the
   * rows paged.
   */
  public override fun observeVisibleCount(
    archivedOnly: Boolean,
    unreadOnly: Boolean,
    searchQuery: String,
  ): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM conversations
        |        $VISIBLE_WHERE
        |        
        """.trimMargin()
    // Emits again only on writes to conversations; unlike the paging source, it does not watch
    // conversation_list_actions.
    return createFlow(__db, false, arrayOf("conversations"),
        ConversationListDaoImplObserveVisibleCountClosure(_sql, archivedOnly, unreadOnly,
        searchQuery))
  }

  /**
   * Same ordering as the main list with both activity raises on; archived and removed chats and
   * the source chat are left out.
   */
  public override fun observeShareDestinations(sourceChatId: Long, limit: Int):
      Flow<List<ConversationEntity>> {
    // Two placeholders: the source chatId, then the LIMIT.
    val _sql: String = """
        |
        |        SELECT * FROM conversations
        |        WHERE chatId != ? AND archived = 0
        |          AND (removedThroughChatIdx IS NULL OR maxChatIdx > removedThroughChatIdx)
        |        ORDER BY COALESCE(pinOverrideSort, serverSort) DESC,
        |        CASE WHEN COALESCE(localActivityAt, 0) > MAX(lastActivityAt, COALESCE(draftUpdatedAt, 0)) THEN localActivityAt
        |            WHEN COALESCE(draftUpdatedAt, 0) > lastActivityAt THEN draftUpdatedAt
        |            ELSE lastActivityAt END DESC, chatId DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("conversations"),
        ConversationListDaoImplObserveShareDestinationsClosure(_sql, sourceChatId, limit))
  }

  /**
   * Both upsert overloads use the same adapter inside a write transaction.
   */
  public override suspend fun upsert(items: List<ConversationEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, items)
  })

  public override suspend fun upsert(item: ConversationEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, item)
  })

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM conversations"
    return performSuspending(__db, true, false, ConversationListDaoImplCountClosure2(_sql))
  }

  /**
   * One placeholder is appended per id, so the list size counts against SQLite's limit on bound
   * variables. An empty list gives an empty IN clause and no rows.
   */
  public override suspend fun byIds(chatIds: List<Long>): List<ConversationEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM conversations WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false, ConversationListDaoImplByIdsClosure2(_sql, chatIds))
  }

  /**
   * Emits null while no row has this chatId, and queries again on every write to conversations.
   */
  public override fun observeConversation(chatId: Long): Flow<ConversationEntity?> {
    val _sql: String = "SELECT * FROM conversations WHERE chatId = ?"
    return createFlow(__db, false, arrayOf("conversations"),
        ConversationListDaoImplObserveConversationClosure(_sql, chatId))
  }

  public override suspend fun conversation(chatId: Long): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE chatId = ?"
    return performSuspending(__db, true, false, ConversationListDaoImplConversationClosure2(_sql,
        chatId))
  }

  public override suspend fun action(actionKey: String): ConversationListActionEntity? {
    val _sql: String = "SELECT * FROM conversation_list_actions WHERE actionKey = ?"
    return performSuspending(__db, true, false, ConversationListDaoImplActionClosure2(_sql,
        actionKey))
  }

  protected override suspend fun upsertAction(action: ConversationListActionEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfConversationListActionEntity.upsert(_connection, action)
  })

  /**
   * A null sort removes the override, and the list queries fall back to serverSort through
   * COALESCE.
   */
  protected override suspend fun updatePinOverride(chatId: Long, sort: Long?) {
    val _sql: String = "UPDATE conversations SET pinOverrideSort = ? WHERE chatId = ?"
    return performSuspending(__db, false, true, ConversationListDaoImplUpdatePinOverrideClosure2(_sql,
        sort, chatId))
  }

  protected override suspend fun updateMuteOverride(chatId: Long, muted: Boolean?) {
    val _sql: String = "UPDATE conversations SET muteOverride = ? WHERE chatId = ?"
    return performSuspending(__db, false, true,
        ConversationListDaoImplUpdateMuteOverrideClosure2(_sql, muted, chatId))
  }

  /**
   * A null chatIdx lifts the condition that hides a chat from both the visible list and the share
   * destinations.
   */
  protected override suspend fun updateRemovedThrough(chatId: Long, chatIdx: Long?) {
    val _sql: String = "UPDATE conversations SET removedThroughChatIdx = ? WHERE chatId = ?"
    return performSuspending(__db, false, true,
        ConversationListDaoImplUpdateRemovedThroughClosure2(_sql, chatIdx, chatId))
  }

  /**
   * Returns the number of rows changed. It is 0 when the key and operationId do not match or the
   * action is already SENDING, so a result of 1 means this call made the transition.
   */
  public override suspend fun markActionSending(
    actionKey: String,
    operationId: String,
    updatedAt: Long,
  ): Int {
    val _sql: String =
        "UPDATE conversation_list_actions SET state = 'SENDING', updatedAt = ? WHERE actionKey = ? AND operationId = ? AND state != 'SENDING'"
    return performSuspending(__db, false, true,
        ConversationListDaoImplMarkActionSendingClosure2(_sql, updatedAt, actionKey, operationId))
  }

  /**
   * Oldest first, with actionKey breaking ties so that equal timestamps keep a fixed order.
   */
  public override suspend fun pendingActions(): List<ConversationListActionEntity> {
    val _sql: String = "SELECT * FROM conversation_list_actions ORDER BY createdAt ASC, actionKey ASC"
    return performSuspending(__db, true, false, ConversationListDaoImplPendingActionsClosure2(_sql))
  }

  /**
   * A chat counts as pending delete while a DELETE action is staged for it.
   */
  public override suspend fun pendingDeleteChatIds(chatIds: List<Long>): List<Long> {
    // Chats with no staged DELETE action are absent from the result.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT chatId FROM conversation_list_actions WHERE kind = 'DELETE' AND chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false,
        ConversationListDaoImplPendingDeleteChatIdsClosure2(_sql, chatIds))
  }

  /**
   * All six draft columns are written together, so null target values clear any earlier target.
   * draftUpdatedAt feeds the draft activity raise in pagingSource. Returns 0 when the chat row
   * does not exist.
   */
  public override suspend fun updateComposerDraft(
    chatId: Long,
    text: String,
    mode: String,
    targetLocalId: String?,
    targetMessageId: Long?,
    targetPreview: String?,
    updatedAt: Long?,
  ): Int {
    val _sql: String =
        "UPDATE conversations SET draftText = ?, draftMode = ?, draftTargetLocalId = ?, draftTargetMessageId = ?, draftTargetPreview = ?, draftUpdatedAt = ? WHERE chatId = ?"
    return performSuspending(__db, false, true,
        ConversationListDaoImplUpdateComposerDraftClosure2(_sql, text, mode, targetLocalId,
        targetMessageId, targetPreview, updatedAt, chatId))
  }

  /**
   * Moving to IDLE clears the draft id and elapsed time whatever values are passed, so
   * recordingDraftIds never returns a stale id for an idle chat.
   */
  public override suspend fun updateRecordingDraft(
    chatId: Long,
    state: String,
    recordingDraftId: String?,
    elapsedMillis: Long,
  ): Int {
    // Numbered parameters let ?1 be read three times from one binding. State 'IDLE' with id "r1"
    // and 5,000 ms stores NULL and 0, while any other state stores "r1" and 5,000.
    val _sql: String = """
        |
        |        UPDATE conversations
        |        SET recordingState = ?1,
        |            recordingDraftId = CASE WHEN ?1 = 'IDLE' THEN NULL ELSE ?2 END,
        |            recordingElapsedMillis = CASE WHEN ?1 = 'IDLE' THEN 0 ELSE ?3 END
        |        WHERE chatId = ?4
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        ConversationListDaoImplUpdateRecordingDraftClosure2(_sql, state, recordingDraftId,
        elapsedMillis, chatId))
  }

  /**
   * Only chats outside IDLE that still hold an id are returned.
   */
  public override suspend fun recordingDraftIds(): List<String> {
    val _sql: String =
        "SELECT recordingDraftId FROM conversations WHERE recordingState != 'IDLE' AND recordingDraftId IS NOT NULL"
    return performSuspending(__db, true, false,
        ConversationListDaoImplRecordingDraftIdsClosure2(_sql))
  }

  public override suspend fun updateArchive(
    chatId: Long,
    archived: Boolean,
    archiveKind: String,
    archiveAtChatIdx: Long?,
  ) {
    val _sql: String =
        "UPDATE conversations SET archived = ?, archiveKind = ?, archiveAtChatIdx = ? WHERE chatId = ?"
    return performSuspending(__db, false, true, ConversationListDaoImplUpdateArchiveClosure2(_sql,
        archived, archiveKind, archiveAtChatIdx, chatId))
  }

  /**
   * Deletes only when both actionKey and operationId match, so an action whose operationId has
   * since changed stays in place; returns the number of rows deleted.
   */
  protected override suspend fun deleteAction(actionKey: String, operationId: String): Int {
    val _sql: String = "DELETE FROM conversation_list_actions WHERE actionKey = ? AND operationId = ?"
    return performSuspending(__db, false, true, ConversationListDaoImplDeleteActionClosure2(_sql,
        actionKey, operationId))
  }

  public companion object {
    /**
     * Binds, in order: archivedOnly twice, unreadOnly, then the search text three times (an empty
     * text matches every row; otherwise title or preview must contain it, ignoring ASCII case).
     * A chat deleted through its newest message stays hidden until a newer one arrives.
     */
    private const val VISIBLE_WHERE: String = """WHERE ((? = 1 AND archived = 1) OR (? = 0 AND archived = 0))
          AND (? = 0 OR unreadCount > 0 OR markedUnread = 1)
          AND (? = '' OR instr(lower(title), lower(?)) > 0 OR instr(lower(preview), lower(?)) > 0)
          AND (removedThroughChatIdx IS NULL OR maxChatIdx > removedThroughChatIdx)"""

    /**
     * This DAO needs no column type converters, and the return-type list below is empty too.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
