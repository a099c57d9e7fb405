/*
 * Creates, removes, opens and checks the SQLite schema that Room expects for MatrixDatabase_Impl
 * at version 10: sixteen application tables plus Room's own room_master_table. Room calls
 * createAllTables on a fresh database, dropAllTables when it must rebuild, onOpen on each open and
 * onValidateSchema to compare the tables on disk with what this class expects. createAllTables
 * writes the schema as raw SQL, while onValidateSchema restates the same columns, keys, foreign
 * keys and indexes as TableInfo objects and stops at the first table that differs. The two
 * descriptions share no code, so any change to a table must be made identically in both, and the
 * identity hash written to room_master_table must stay equal to the second constructor argument.
 */
package tech.pelmevex.matrixxchat.core.database

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

// Room open delegate of MatrixDatabase_Impl: creates, drops and prepares the database tables when
// the database is opened or migrated.
internal class MatrixDatabaseImplCreateOpenDelegate_openDelegateClosure(
    private val database: MatrixDatabase_Impl,
) : RoomOpenDelegate(10, "d1894e54fee442a74bab4ef48e452c2f", "13286128251717a028bd179d99685271") {
    /**
     * Runs one DDL statement per execSQL call, in order, on the connection Room passes in. Every
     * CREATE uses IF NOT EXISTS, so running it against a file that already has some of these
     * tables or indexes leaves them untouched instead of failing. Each table is followed by its
     * own indexes, and the last two statements create and fill Room's bookkeeping table. An
     * exception from any statement stops the rest from running.
     */
    public override suspend fun createAllTables(connection: SQLiteConnection) {
        // The conversations table is keyed by the integer chatId alone, so inserting a second row
        // with the same chatId breaks the primary key. Columns without NOT NULL here, such as
        // draftTargetLocalId, recordingDraftId or muteOverride, are exactly the ones
        // onValidateSchema marks as nullable; the two lists must agree column for column or
        // validation fails on the next open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`chatId` INTEGER NOT NULL, `title` TEXT NOT NULL, `preview` TEXT NOT NULL, `serverSort` INTEGER NOT NULL, `lastActivityAt` INTEGER NOT NULL, `draftText` TEXT NOT NULL, `draftMode` TEXT NOT NULL, `draftTargetLocalId` TEXT, `draftTargetMessageId` INTEGER, `draftTargetPreview` TEXT, `recordingState` TEXT NOT NULL, `recordingDraftId` TEXT, `recordingElapsedMillis` INTEGER NOT NULL, `draftUpdatedAt` INTEGER, `localActivityAt` INTEGER, `lastMessageLocalId` TEXT, `maxChatIdx` INTEGER NOT NULL, `readChatIdx` INTEGER NOT NULL, `otherReadIdx` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `mentionCount` INTEGER NOT NULL, `reactionCount` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `archiveKind` TEXT NOT NULL, `archiveAtChatIdx` INTEGER, `markedUnread` INTEGER NOT NULL, `pinOverrideSort` INTEGER, `muteOverride` INTEGER, `removedThroughChatIdx` INTEGER, `sourceRevision` TEXT, PRIMARY KEY(`chatId`))")
        // A four-column index in the order archived, serverSort, lastActivityAt, chatId. SQLite
        // can only use a multi-column index from its leftmost columns onward, so a lookup on
        // archived alone or archived plus serverSort can use it, while one on serverSort alone
        // cannot. The same name, column order and ASC sort order are restated in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_archived_serverSort_lastActivityAt_chatId` ON `conversations` (`archived`, `serverSort`, `lastActivityAt`, `chatId`)")
        // A second five-column index on conversations led by archiveKind and
        // removedThroughChatIdx; removedThroughChatIdx is nullable, so rows with NULL there are
        // still indexed and sort before non-null values in ascending order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_archiveKind_removedThroughChatIdx_serverSort_lastActivityAt_chatId` ON `conversations` (`archiveKind`, `removedThroughChatIdx`, `serverSort`, `lastActivityAt`, `chatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_list_actions` (`actionKey` TEXT NOT NULL, `operationId` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `desiredValue` INTEGER NOT NULL, `previousPinOverrideSort` INTEGER, `previousMuteOverride` INTEGER, `previousRemovedThroughChatIdx` INTEGER, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`actionKey`), FOREIGN KEY(`chatId`) REFERENCES `conversations`(`chatId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index the child side of a foreign key by itself; this index on chatId
        // lets a cascade delete from conversations find the matching action rows without scanning
        // the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_list_actions_chatId` ON `conversation_list_actions` (`chatId`)")
        // UNIQUE makes a second action with the same operationId fail with a constraint error
        // rather than being stored twice; operationId is NOT NULL, so every row takes part in this
        // check.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_conversation_list_actions_operationId` ON `conversation_list_actions` (`operationId`)")
        // A composite index led by state and then createdAt, so rows in one state can be read in
        // creation order from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_list_actions_state_createdAt` ON `conversation_list_actions` (`state`, `createdAt`)")
        // conversation_sync_states has a text primary key scopeKey and no foreign keys or indexes,
        // matching the empty foreign-key and index sets that onValidateSchema builds for it.
        // workspaceId and the cursor, revision and last-request columns are the nullable ones.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_sync_states` (`scopeKey` TEXT NOT NULL, `contractVersion` TEXT NOT NULL, `includeArchived` INTEGER NOT NULL, `workspaceId` INTEGER, `phase` TEXT NOT NULL, `snapshotRevision` TEXT, `nextSnapshotCursor` TEXT, `changeCursor` TEXT, `lastAppliedSequence` INTEGER NOT NULL, `lastWatermark` INTEGER NOT NULL, `lastServerTime` INTEGER NOT NULL, `lastRequestKind` TEXT, `lastRequestCursorKey` TEXT, `lastResponseDigest` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))")
        // The primary key is the pair scopeKey plus chatId, so the same chat can appear once under
        // each scope; for example (scope A, chat 7) and (scope B, chat 7) are two rows, while a
        // second (scope A, chat 7) is rejected. Deleting chat 7 from conversations cascades to
        // every scope's row for it while foreign keys are enforced.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_sync_memberships` (`scopeKey` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `snapshotRevision` TEXT NOT NULL, `remoteRevision` TEXT NOT NULL, PRIMARY KEY(`scopeKey`, `chatId`), FOREIGN KEY(`chatId`) REFERENCES `conversations`(`chatId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the foreign-key column chatId alone; the primary key starts with scopeKey, so it
        // cannot serve lookups by chatId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_sync_memberships_chatId` ON `conversation_sync_memberships` (`chatId`)")
        // messages is keyed by the text localId, while messageId, cmid and chatIdx are nullable,
        // so a row can exist before it has any of them. messages has no foreign key to
        // conversations, so deleting a conversation does not remove its messages through SQLite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`localId` TEXT NOT NULL, `messageId` INTEGER, `cmid` TEXT, `chatId` INTEGER NOT NULL, `chatIdx` INTEGER, `localSequence` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `payloadDigest` TEXT NOT NULL, `serverTime` INTEGER, `createdAt` INTEGER NOT NULL, `deliveryState` TEXT NOT NULL, `threadScope` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `editedAt` INTEGER, `recalled` INTEGER NOT NULL, PRIMARY KEY(`localId`))")
        // Unique over chatId and chatIdx together: two rows with chatId 5 and chatIdx 12 are
        // rejected, while chatIdx 12 may repeat in different chats. SQLite treats NULLs as
        // distinct in a unique index, so any number of rows in one chat may have a NULL chatIdx.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_chatId_chatIdx` ON `messages` (`chatId`, `chatIdx`)")
        // Plain, non-unique index: several rows may share a messageId, and rows with NULL
        // messageId are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_messageId` ON `messages` (`messageId`)")
        // cmid must be unique across all messages when present; because SQLite counts each NULL as
        // distinct, rows without a cmid never collide with one another here.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_cmid` ON `messages` (`cmid`)")
        // Orders rows of one chat and threadScope by localSequence, so reading one chat's scope in
        // sequence order can walk this index instead of sorting.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_threadScope_localSequence` ON `messages` (`chatId`, `threadScope`, `localSequence`)")
        // message_undo_actions has two cascading foreign keys: messageLocalId points at
        // messages.localId and operationId at outbox_operations.operationId, so deleting either
        // parent removes the undo row. outbox_operations is created after this table, which SQLite
        // accepts because a foreign key's parent is only looked up when rows are written or
        // deleted, not when the child table is created.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_undo_actions` (`actionId` TEXT NOT NULL, `presentationId` INTEGER, `operationId` TEXT NOT NULL, `messageLocalId` TEXT NOT NULL, `cmid` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `state` TEXT NOT NULL, `previousOutboxState` TEXT NOT NULL, `previousMessageDeliveryState` TEXT NOT NULL, `previousAttemptCount` INTEGER NOT NULL, `previousNextAttemptAt` INTEGER NOT NULL, `previousLastErrorCode` TEXT, `previousFailureClass` TEXT NOT NULL, `previousFailurePolicyVersion` INTEGER NOT NULL, `previousOutboxUpdatedAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`actionId`), FOREIGN KEY(`messageLocalId`) REFERENCES `messages`(`localId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`operationId`) REFERENCES `outbox_operations`(`operationId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // presentationId is nullable yet unique: two rows may both have NULL, but no two rows may
        // share the same non-null presentationId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_undo_actions_presentationId` ON `message_undo_actions` (`presentationId`)")
        // Child-side index for the foreign key to outbox_operations, so a cascade from a deleted
        // operation can find its undo rows by index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_operationId` ON `message_undo_actions` (`operationId`)")
        // Child-side index for the foreign key to messages, used the same way when a message row
        // is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_messageLocalId` ON `message_undo_actions` (`messageLocalId`)")
        // Composite index in the order chatId, state, expiresAt, letting rows of one chat in one
        // state be read ordered by expiresAt.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_chatId_state_expiresAt` ON `message_undo_actions` (`chatId`, `state`, `expiresAt`)")
        // outbox_operations is keyed by the text operationId and, unlike most tables here, gives
        // two columns SQL defaults: an INSERT that omits failureClass stores the text UNCLASSIFIED
        // and one that omits failurePolicyVersion stores 0. onValidateSchema expects these exact
        // default strings, so changing a default here without changing it there fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_operations` (`operationId` TEXT NOT NULL, `cmid` TEXT NOT NULL, `messageLocalId` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `operationKind` TEXT NOT NULL, `payload` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastErrorCode` TEXT, `failureClass` TEXT NOT NULL DEFAULT 'UNCLASSIFIED', `failurePolicyVersion` INTEGER NOT NULL DEFAULT 0, `securityEpoch` INTEGER, `routeKind` TEXT NOT NULL, `threadScope` TEXT NOT NULL, `leaseOwner` TEXT, `leaseExpiresAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        // cmid is NOT NULL in this table, so the unique index rejects every duplicate value; the
        // NULL exemption that applies to messages.cmid does not arise here.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_operations_cmid` ON `outbox_operations` (`cmid`)")
        // Index led by state and then nextAttemptAt, so rows in one state can be read in
        // nextAttemptAt order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_operations_state_nextAttemptAt` ON `outbox_operations` (`state`, `nextAttemptAt`)")
        // Index in the order chatId, createdAt for reading one chat's operations by creation time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_operations_chatId_createdAt` ON `outbox_operations` (`chatId`, `createdAt`)")
        // history_windows uses a three-part primary key of chatId, threadScope and streamKind, so
        // each combination holds at most one row; the same chat with a different threadScope or
        // streamKind is a separate row. It has no secondary indexes and no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_windows` (`chatId` INTEGER NOT NULL, `threadScope` TEXT NOT NULL, `streamKind` TEXT NOT NULL, `oldestChatIdx` INTEGER, `newestChatIdx` INTEGER, `localOlderBoundary` TEXT NOT NULL, `localNewerBoundary` TEXT NOT NULL, `serverOlderBoundary` TEXT NOT NULL, `serverNewerBoundary` TEXT NOT NULL, `snapshotHighWatermark` INTEGER, `sourceRevision` TEXT, `contractVersion` TEXT NOT NULL, `olderCursor` TEXT, `newerCursor` TEXT, `lastRequestKey` TEXT, `lastResponseDigest` TEXT, `lastAttemptAt` INTEGER, `lastSuccessAt` INTEGER, `lastError` TEXT, PRIMARY KEY(`chatId`, `threadScope`, `streamKind`))")
        // The primary key includes both range ends, so for one chat, threadScope and streamKind, a
        // row for range 10 to 20 and a row for 21 to 30 can coexist, while a second 10 to 20 row
        // is rejected. Overlapping ranges such as 10 to 20 and 15 to 25 have different keys and
        // are not prevented by SQLite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_gaps` (`chatId` INTEGER NOT NULL, `threadScope` TEXT NOT NULL, `streamKind` TEXT NOT NULL, `startIdx` INTEGER NOT NULL, `endIdx` INTEGER NOT NULL, `status` TEXT NOT NULL, `reason` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`chatId`, `threadScope`, `streamKind`, `startIdx`, `endIdx`))")
        // Index led by status and then nextAttemptAt, the same shape as the scheduling indexes on
        // the outbox and backfill tables.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_gaps_status_nextAttemptAt` ON `sync_gaps` (`status`, `nextAttemptAt`)")
        // One row per deviceId; the three pendingBoundary columns are nullable together with no
        // constraint tying them, so any of them may be NULL independently.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_checkpoints` (`deviceId` TEXT NOT NULL, `protocolVersion` INTEGER NOT NULL, `lastReceivedEventId` INTEGER NOT NULL, `lastAckedEventId` INTEGER NOT NULL, `pendingBoundarySinceEventId` INTEGER, `pendingBoundaryNextEventId` INTEGER, `pendingBoundaryHasMore` INTEGER, `phase` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        // Composite primary key of deviceId and eventId: an event id may repeat across devices but
        // only once per device.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_events` (`deviceId` TEXT NOT NULL, `eventId` INTEGER NOT NULL, `payloadDigest` TEXT NOT NULL, `kind` TEXT NOT NULL, `ackState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `ackConfirmedAt` INTEGER, PRIMARY KEY(`deviceId`, `eventId`))")
        // Index in the order deviceId, ackState, eventId, so one device's events in a given
        // ackState can be read in eventId order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_events_deviceId_ackState_eventId` ON `realtime_events` (`deviceId`, `ackState`, `eventId`)")
        // Four-column primary key of deviceId, eventId, chatId and reason, so one event can
        // produce several rows, one for each chat and reason pair. chatId has no foreign key here,
        // so these rows are not removed when a conversation is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_backfills` (`deviceId` TEXT NOT NULL, `eventId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `reason` TEXT NOT NULL, `parentScopeId` INTEGER NOT NULL, `itemScopeId` INTEGER NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceId`, `eventId`, `chatId`, `reason`))")
        // Index led by state and then nextAttemptAt for reading backfill rows of one state in time
        // order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_backfills_state_nextAttemptAt` ON `realtime_backfills` (`state`, `nextAttemptAt`)")
        // A separate index on chatId, because chatId is the third column of the primary key and
        // that key cannot serve lookups by chatId alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_backfills_chatId` ON `realtime_backfills` (`chatId`)")
        // Keyed by chatId and messageId; groupId is stored but is not part of the key, so the same
        // messageId in two chats gives two rows even if both carry the same groupId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_read_states` (`chatId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `readCount` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `totalCount` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`chatId`, `messageId`))")
        // Index on groupId then messageId, serving lookups by group, which the primary key led by
        // chatId cannot serve.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_read_states_groupId_messageId` ON `group_message_read_states` (`groupId`, `messageId`)")
        // One row per chatId, messageId and userId, so each user appears at most once in the list
        // for a given message of a chat; readAt is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_read_members` (`chatId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `userName` TEXT NOT NULL, `groupAlias` TEXT NOT NULL, `groupNickname` TEXT NOT NULL, `icon` TEXT NOT NULL, `iconGaussian` TEXT NOT NULL, `read` INTEGER NOT NULL, `readAt` INTEGER, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`chatId`, `messageId`, `userId`))")
        // Index in the order groupId, messageId, read, so members of one message can be split into
        // read and unread through the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_read_members_groupId_messageId_read` ON `group_message_read_members` (`groupId`, `messageId`, `read`)")
        // group_thread_settings has a single row per groupId; chatId is an ordinary column with no
        // index or foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_thread_settings` (`groupId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `maxThreadCount` INTEGER NOT NULL, `threadVersion` INTEGER NOT NULL, `canManageThreads` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        // Keyed by groupId and threadId, so thread ids may repeat across groups but not within one
        // group. Every column is NOT NULL, so every insert must supply all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_threads` (`groupId` INTEGER NOT NULL, `threadId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `iconColor` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `status` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `creatorId` INTEGER NOT NULL, `messageCount` INTEGER NOT NULL, `lastMessagePreview` TEXT NOT NULL, `lastMessageTime` INTEGER NOT NULL, `latestChatIdx` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `mentionedCount` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `muteUntil` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `readChatIdx` INTEGER NOT NULL, `markedUnread` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `threadVersion` INTEGER NOT NULL, `snapshotVersion` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `threadId`))")
        // Index on chatId for lookups by chat, since chatId is not part of the primary key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_threads_chatId` ON `group_threads` (`chatId`)")
        // Index in the order groupId, pinned, sortOrder, threadId, so a group's threads can be
        // read grouped by pinned and then ordered by sortOrder with threadId breaking ties.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_threads_groupId_pinned_sortOrder_threadId` ON `group_threads` (`groupId`, `pinned`, `sortOrder`, `threadId`)")
        // Room's bookkeeping table; it is not one of the application tables and is not listed in
        // dropAllTables or onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the identity hash under a fixed id; because id is the primary key and the
        // statement is INSERT OR REPLACE, rerunning it overwrites the one row instead of adding a
        // second. The string stored here is the same as the second constructor argument, and Room
        // compares the stored value against the delegate's hash on later opens, so the two must be
        // kept equal.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1894e54fee442a74bab4ef48e452c2f')")
    }

    /**
     * Drops the sixteen application tables; SQLite removes a table's indexes along with it, so the
     * indexes from createAllTables need no separate DROP INDEX. IF EXISTS lets this run on a
     * database where some tables are already gone. room_master_table is left in place.
     */
    public override suspend fun dropAllTables(connection: SQLiteConnection) {
        // With foreign keys enforced, SQLite empties a table before dropping it, so dropping
        // conversations first also fires ON DELETE CASCADE on conversation_list_actions and
        // conversation_sync_memberships rows before those tables are dropped in turn.
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_list_actions`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_sync_states`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_sync_memberships`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `message_undo_actions`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `history_windows`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_gaps`")
        connection.execSQL("DROP TABLE IF EXISTS `realtime_checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `realtime_events`")
        connection.execSQL("DROP TABLE IF EXISTS `realtime_backfills`")
        connection.execSQL("DROP TABLE IF EXISTS `group_message_read_states`")
        connection.execSQL("DROP TABLE IF EXISTS `group_message_read_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_thread_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `group_threads`")
    }

    /**
     * Nothing extra runs after the tables are created; the identity row has already been written
     * by createAllTables.
     */
    public override suspend fun onCreate(connection: SQLiteConnection) {
    }

    public override suspend fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Hands this connection to the database object's invalidation tracker; database is the
        // MatrixDatabase_Impl passed to the constructor and is used only here.
        database.initInvalidationTracker(connection)
    }

    /**
     * Runs before migrations are applied to an existing file.
     */
    public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        // Calls Room's helper to remove FTS sync triggers from the connection before the
        // migrations run.
        dropFtsSyncTriggers(connection)
    }

    /**
     * No step runs after migrations; the result is checked through onValidateSchema.
     */
    public override suspend fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * For each of the sixteen tables, in the same order as createAllTables, builds the expected
     * TableInfo from a column map, a foreign-key set and an index set, reads the actual table with
     * TableInfo.read and compares the two. The first table that differs ends the method with a
     * false result and a message showing both descriptions, so later tables are not checked. If
     * all sixteen match, it returns true with no message.
     */
    override suspend fun onValidateSchema(
        connection: SQLiteConnection
    ): ValidationResult {
        // Each TableInfo.Column below takes, in order, the column name, its declared type, whether
        // it is NOT NULL, its position in the primary key (0 when not part of the key), its
        // default value as SQL text or null, and a marker that the description comes from the
        // entity.
        val _columnsConversations =
            mutableMapOf<String, TableInfo.Column>()
        // chatId has primary-key position 1 and is the only key column, matching PRIMARY
        // KEY(chatId) in createAllTables.
        _columnsConversations.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("serverSort", TableInfo.Column("serverSort", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastActivityAt", TableInfo.Column("lastActivityAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftText", TableInfo.Column("draftText", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftMode", TableInfo.Column("draftMode", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        // false in the third argument marks a nullable column, matching the absence of NOT NULL on
        // draftTargetLocalId in the CREATE statement; flipping either side alone makes the
        // comparison fail.
        _columnsConversations.put("draftTargetLocalId", TableInfo.Column("draftTargetLocalId",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftTargetMessageId", TableInfo.Column("draftTargetMessageId",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftTargetPreview", TableInfo.Column("draftTargetPreview",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingState", TableInfo.Column("recordingState", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingDraftId", TableInfo.Column("recordingDraftId", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingElapsedMillis", TableInfo.Column("recordingElapsedMillis",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftUpdatedAt", TableInfo.Column("draftUpdatedAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("localActivityAt", TableInfo.Column("localActivityAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageLocalId", TableInfo.Column("lastMessageLocalId", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("maxChatIdx", TableInfo.Column("maxChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("readChatIdx", TableInfo.Column("readChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("otherReadIdx", TableInfo.Column("otherReadIdx", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("mentionCount", TableInfo.Column("mentionCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("reactionCount", TableInfo.Column("reactionCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archiveKind", TableInfo.Column("archiveKind", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archiveAtChatIdx", TableInfo.Column("archiveAtChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pinOverrideSort", TableInfo.Column("pinOverrideSort", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("muteOverride", TableInfo.Column("muteOverride", "INTEGER", false,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("removedThroughChatIdx", TableInfo.Column("removedThroughChatIdx",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("sourceRevision", TableInfo.Column("sourceRevision", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The conversations CREATE statement declares no foreign key, so the expected set stays
        // empty and an existing table that had one would not match.
        val _foreignKeysConversations = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesConversations = mutableSetOf<TableInfo.Index>()
        // TableInfo.Index takes the index name, whether it is unique, its columns in order and one
        // sort order per column; here false with four columns and four ASC entries matches the
        // non-unique CREATE INDEX above.
        _indicesConversations.add(TableInfo.Index("index_conversations_archived_serverSort_lastActivityAt_chatId",
                false, listOf("archived", "serverSort", "lastActivityAt", "chatId"),
                listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesConversations.add(TableInfo.Index("index_conversations_archiveKind_removedThroughChatIdx_serverSort_lastActivityAt_chatId",
                false,
                listOf("archiveKind", "removedThroughChatIdx", "serverSort", "lastActivityAt", "chatId"),
                listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        // Combines the table name, columns, foreign keys and indexes into the expected description
        // of conversations.
        val _infoConversations = TableInfo("conversations", _columnsConversations,
                _foreignKeysConversations, _indicesConversations)
        // Reads the table as it exists on the connection, including its columns, foreign keys and
        // indexes, for comparison.
        val _existingConversations = TableInfo.read(connection, "conversations")
        // Any difference in columns, key positions, nullability, defaults, foreign keys or indexes
        // makes this false and returns at once.
        if (!_infoConversations.equals(_existingConversations)) {
            // The message names the table and the entity class, then prints the expected and the
            // found descriptions so the difference can be seen side by side; trimIndent strips the
            // literal's leading indentation before the two descriptions are appended.
            return ValidationResult(false,
                    """
                        conversations(tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversations + "\n Found:\n" + _existingConversations)
        }
        // Expected description of conversation_list_actions, the first table here with a foreign
        // key.
        val _columnsConversationListActions =
            mutableMapOf<String, TableInfo.Column>()
        // actionKey is the only column with a non-zero primary-key position, so the key is that
        // one column.
        _columnsConversationListActions.put("actionKey", TableInfo.Column("actionKey", "TEXT", true,
                1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("operationId", TableInfo.Column("operationId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("desiredValue", TableInfo.Column("desiredValue",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousPinOverrideSort",
                TableInfo.Column("previousPinOverrideSort", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousMuteOverride",
                TableInfo.Column("previousMuteOverride", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousRemovedThroughChatIdx",
                TableInfo.Column("previousRemovedThroughChatIdx", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("attemptCount", TableInfo.Column("attemptCount",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // TableInfo.ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns, in that order; CASCADE then NO
        // ACTION matches the CREATE clause ON UPDATE NO ACTION ON DELETE CASCADE, whose wording
        // lists them the other way round.
        val _foreignKeysConversationListActions = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysConversationListActions.add(TableInfo.ForeignKey("conversations", "CASCADE",
                "NO ACTION", listOf("chatId"), listOf("chatId")))
        val _indicesConversationListActions = mutableSetOf<TableInfo.Index>()
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_chatId",
                false, listOf("chatId"), listOf("ASC")))
        // true marks this index as unique, matching CREATE UNIQUE INDEX on operationId; the other
        // two indexes of this table are non-unique.
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_operationId",
                true, listOf("operationId"), listOf("ASC")))
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_state_createdAt",
                false, listOf("state", "createdAt"), listOf("ASC", "ASC")))
        val _infoConversationListActions = TableInfo("conversation_list_actions",
                _columnsConversationListActions, _foreignKeysConversationListActions,
                _indicesConversationListActions)
        val _existingConversationListActions = TableInfo.read(connection, "conversation_list_actions")
        if (!_infoConversationListActions.equals(_existingConversationListActions)) {
            return ValidationResult(false,
                    """
                        conversation_list_actions(tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationListActions + "\n Found:\n" + _existingConversationListActions)
        }
        // Expected description of conversation_sync_states, which has no foreign keys and no
        // indexes.
        val _columnsConversationSyncStates =
            mutableMapOf<String, TableInfo.Column>()
        _columnsConversationSyncStates.put("scopeKey", TableInfo.Column("scopeKey", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("contractVersion", TableInfo.Column("contractVersion",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("includeArchived", TableInfo.Column("includeArchived",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("workspaceId", TableInfo.Column("workspaceId", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("snapshotRevision", TableInfo.Column("snapshotRevision",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("nextSnapshotCursor",
                TableInfo.Column("nextSnapshotCursor", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("changeCursor", TableInfo.Column("changeCursor", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastAppliedSequence",
                TableInfo.Column("lastAppliedSequence", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastWatermark", TableInfo.Column("lastWatermark",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastServerTime", TableInfo.Column("lastServerTime",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastRequestKind", TableInfo.Column("lastRequestKind",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastRequestCursorKey",
                TableInfo.Column("lastRequestCursorKey", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastResponseDigest",
                TableInfo.Column("lastResponseDigest", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty, so the existing table must also have no foreign keys and no
        // indexes to match.
        val _foreignKeysConversationSyncStates = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesConversationSyncStates = mutableSetOf<TableInfo.Index>()
        val _infoConversationSyncStates = TableInfo("conversation_sync_states",
                _columnsConversationSyncStates, _foreignKeysConversationSyncStates,
                _indicesConversationSyncStates)
        val _existingConversationSyncStates = TableInfo.read(connection,
                "conversation_sync_states")
        if (!_infoConversationSyncStates.equals(_existingConversationSyncStates)) {
            return ValidationResult(false,
                    """
                        conversation_sync_states(tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationSyncStates + "\n Found:\n" + _existingConversationSyncStates)
        }
        // Expected description of conversation_sync_memberships, whose key spans two columns.
        val _columnsConversationSyncMemberships =
            mutableMapOf<String, TableInfo.Column>()
        // Position 1 here and position 2 on chatId below give the key order scopeKey then chatId,
        // matching PRIMARY KEY(scopeKey, chatId); swapping the numbers would describe a different
        // key and fail the comparison.
        _columnsConversationSyncMemberships.put("scopeKey", TableInfo.Column("scopeKey", "TEXT",
                true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("chatId", TableInfo.Column("chatId", "INTEGER", true,
                2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("snapshotRevision",
                TableInfo.Column("snapshotRevision", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("remoteRevision",
                TableInfo.Column("remoteRevision", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationSyncMemberships = mutableSetOf<TableInfo.ForeignKey>()
        // Same shape as the foreign key of conversation_list_actions: chatId refers to
        // conversations.chatId with cascade on delete.
        _foreignKeysConversationSyncMemberships.add(TableInfo.ForeignKey("conversations", "CASCADE",
                "NO ACTION", listOf("chatId"), listOf("chatId")))
        val _indicesConversationSyncMemberships = mutableSetOf<TableInfo.Index>()
        _indicesConversationSyncMemberships.add(TableInfo.Index("index_conversation_sync_memberships_chatId",
                false, listOf("chatId"), listOf("ASC")))
        val _infoConversationSyncMemberships = TableInfo("conversation_sync_memberships",
                _columnsConversationSyncMemberships, _foreignKeysConversationSyncMemberships,
                _indicesConversationSyncMemberships)
        val _existingConversationSyncMemberships = TableInfo.read(connection,
                "conversation_sync_memberships")
        if (!_infoConversationSyncMemberships.equals(_existingConversationSyncMemberships)) {
            return ValidationResult(false,
                    """
                        conversation_sync_memberships(tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationSyncMemberships + "\n Found:\n" + _existingConversationSyncMemberships)
        }
        // Expected description of messages, which has four indexes and no foreign keys.
        val _columnsMessages =
            mutableMapOf<String, TableInfo.Column>()
        _columnsMessages.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("cmid", TableInfo.Column("cmid", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatIdx", TableInfo.Column("chatIdx", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localSequence", TableInfo.Column("localSequence", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("payloadDigest", TableInfo.Column("payloadDigest", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverTime", TableInfo.Column("serverTime", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryState", TableInfo.Column("deliveryState", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isOutgoing", TableInfo.Column("isOutgoing", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("recalled", TableInfo.Column("recalled", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesMessages = mutableSetOf<TableInfo.Index>()
        // Unique two-column index over chatId and chatIdx, matching CREATE UNIQUE INDEX
        // index_messages_chatId_chatIdx.
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_chatIdx", true, listOf("chatId",
                "chatIdx"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_messageId", false, listOf("messageId"),
                listOf("ASC")))
        // Unique single-column index on the nullable cmid column.
        _indicesMessages.add(TableInfo.Index("index_messages_cmid", true, listOf("cmid"),
                listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_threadScope_localSequence",
                false, listOf("chatId", "threadScope", "localSequence"), listOf("ASC", "ASC",
                "ASC")))
        val _infoMessages = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
                _indicesMessages)
        val _existingMessages = TableInfo.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
            return ValidationResult(false,
                    """
                        messages(tech.pelmevex.matrixxchat.core.database.entity.MessageEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoMessages + "\n Found:\n" + _existingMessages)
        }
        // Expected description of message_undo_actions, the only table here with two foreign keys.
        val _columnsMessageUndoActions =
            mutableMapOf<String, TableInfo.Column>()
        _columnsMessageUndoActions.put("actionId", TableInfo.Column("actionId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("presentationId", TableInfo.Column("presentationId",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("operationId", TableInfo.Column("operationId", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("messageLocalId", TableInfo.Column("messageLocalId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("cmid", TableInfo.Column("cmid", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousOutboxState",
                TableInfo.Column("previousOutboxState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousMessageDeliveryState",
                TableInfo.Column("previousMessageDeliveryState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousAttemptCount",
                TableInfo.Column("previousAttemptCount", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousNextAttemptAt",
                TableInfo.Column("previousNextAttemptAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousLastErrorCode",
                TableInfo.Column("previousLastErrorCode", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousFailureClass",
                TableInfo.Column("previousFailureClass", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousFailurePolicyVersion",
                TableInfo.Column("previousFailurePolicyVersion", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousOutboxUpdatedAt",
                TableInfo.Column("previousOutboxUpdatedAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageUndoActions = mutableSetOf<TableInfo.ForeignKey>()
        // Local and referenced column names differ here: messageLocalId in this table refers to
        // localId in messages, and the lists pair them by position.
        _foreignKeysMessageUndoActions.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION",
                listOf("messageLocalId"), listOf("localId")))
        // Second foreign key, on operationId referring to outbox_operations.operationId, also
        // cascading on delete.
        _foreignKeysMessageUndoActions.add(TableInfo.ForeignKey("outbox_operations", "CASCADE",
                "NO ACTION", listOf("operationId"), listOf("operationId")))
        val _indicesMessageUndoActions = mutableSetOf<TableInfo.Index>()
        // Unique index on the nullable presentationId, matching CREATE UNIQUE INDEX above.
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_presentationId",
                true, listOf("presentationId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_operationId",
                false, listOf("operationId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_messageLocalId",
                false, listOf("messageLocalId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_chatId_state_expiresAt",
                false, listOf("chatId", "state", "expiresAt"), listOf("ASC", "ASC", "ASC")))
        val _infoMessageUndoActions = TableInfo("message_undo_actions", _columnsMessageUndoActions,
                _foreignKeysMessageUndoActions, _indicesMessageUndoActions)
        val _existingMessageUndoActions = TableInfo.read(connection, "message_undo_actions")
        if (!_infoMessageUndoActions.equals(_existingMessageUndoActions)) {
            return ValidationResult(false,
                    """
                        message_undo_actions(tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoMessageUndoActions + "\n Found:\n" + _existingMessageUndoActions)
        }
        // Expected description of outbox_operations, the only table here whose columns carry
        // default values.
        val _columnsOutboxOperations =
            mutableMapOf<String, TableInfo.Column>()
        _columnsOutboxOperations.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("cmid", TableInfo.Column("cmid", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("messageLocalId", TableInfo.Column("messageLocalId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("operationKind", TableInfo.Column("operationKind", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text, so a string default keeps its single quotes inside the
        // Kotlin string; it must match DEFAULT 'UNCLASSIFIED' in the CREATE statement.
        _columnsOutboxOperations.put("failureClass", TableInfo.Column("failureClass", "TEXT", true,
                0, "'UNCLASSIFIED'", TableInfo.CREATED_FROM_ENTITY))
        // A numeric default is written without quotes, matching DEFAULT 0 in the CREATE statement.
        _columnsOutboxOperations.put("failurePolicyVersion",
                TableInfo.Column("failurePolicyVersion", "INTEGER", true, 0, "0",
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("securityEpoch", TableInfo.Column("securityEpoch", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("routeKind", TableInfo.Column("routeKind", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("leaseOwner", TableInfo.Column("leaseOwner", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("leaseExpiresAt", TableInfo.Column("leaseExpiresAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxOperations = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesOutboxOperations = mutableSetOf<TableInfo.Index>()
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_cmid", true,
                listOf("cmid"), listOf("ASC")))
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_state_nextAttemptAt",
                false, listOf("state", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_chatId_createdAt",
                false, listOf("chatId", "createdAt"), listOf("ASC", "ASC")))
        val _infoOutboxOperations = TableInfo("outbox_operations", _columnsOutboxOperations,
                _foreignKeysOutboxOperations, _indicesOutboxOperations)
        val _existingOutboxOperations = TableInfo.read(connection, "outbox_operations")
        if (!_infoOutboxOperations.equals(_existingOutboxOperations)) {
            return ValidationResult(false,
                    """
                        outbox_operations(tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoOutboxOperations + "\n Found:\n" + _existingOutboxOperations)
        }
        // Expected description of history_windows, with no foreign keys and no indexes.
        val _columnsHistoryWindows =
            mutableMapOf<String, TableInfo.Column>()
        // Positions 1, 2 and 3 on chatId, threadScope and streamKind describe the three-column
        // primary key in that order.
        _columnsHistoryWindows.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 2,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("streamKind", TableInfo.Column("streamKind", "TEXT", true, 3,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("oldestChatIdx", TableInfo.Column("oldestChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("newestChatIdx", TableInfo.Column("newestChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("localOlderBoundary", TableInfo.Column("localOlderBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("localNewerBoundary", TableInfo.Column("localNewerBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("serverOlderBoundary", TableInfo.Column("serverOlderBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("serverNewerBoundary", TableInfo.Column("serverNewerBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("snapshotHighWatermark",
                TableInfo.Column("snapshotHighWatermark", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("sourceRevision", TableInfo.Column("sourceRevision", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("contractVersion", TableInfo.Column("contractVersion", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("olderCursor", TableInfo.Column("olderCursor", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("newerCursor", TableInfo.Column("newerCursor", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastRequestKey", TableInfo.Column("lastRequestKey", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastResponseDigest", TableInfo.Column("lastResponseDigest",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty, matching a CREATE statement with no foreign keys and no separate
        // indexes.
        val _foreignKeysHistoryWindows = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesHistoryWindows = mutableSetOf<TableInfo.Index>()
        val _infoHistoryWindows = TableInfo("history_windows", _columnsHistoryWindows,
                _foreignKeysHistoryWindows, _indicesHistoryWindows)
        val _existingHistoryWindows = TableInfo.read(connection, "history_windows")
        if (!_infoHistoryWindows.equals(_existingHistoryWindows)) {
            return ValidationResult(false,
                    """
                        history_windows(tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoHistoryWindows + "\n Found:\n" + _existingHistoryWindows)
        }
        // Expected description of sync_gaps; positions 1 to 5 on chatId, threadScope, streamKind,
        // startIdx and endIdx describe its five-column key in that order.
        val _columnsSyncGaps = mutableMapOf<String, TableInfo.Column>()
        _columnsSyncGaps.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("streamKind", TableInfo.Column("streamKind", "TEXT", true, 3, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("startIdx", TableInfo.Column("startIdx", "INTEGER", true, 4, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("endIdx", TableInfo.Column("endIdx", "INTEGER", true, 5, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and one non-unique index on status and nextAttemptAt.
        val _foreignKeysSyncGaps = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesSyncGaps = mutableSetOf<TableInfo.Index>()
        _indicesSyncGaps.add(TableInfo.Index("index_sync_gaps_status_nextAttemptAt", false,
                listOf("status", "nextAttemptAt"), listOf("ASC", "ASC")))
        val _infoSyncGaps = TableInfo("sync_gaps", _columnsSyncGaps, _foreignKeysSyncGaps,
                _indicesSyncGaps)
        val _existingSyncGaps = TableInfo.read(connection, "sync_gaps")
        if (!_infoSyncGaps.equals(_existingSyncGaps)) {
            return ValidationResult(false,
                    """
                        sync_gaps(tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoSyncGaps + "\n Found:\n" + _existingSyncGaps)
        }
        // Expected description of realtime_checkpoints, keyed by deviceId alone with no foreign
        // keys or indexes.
        val _columnsRealtimeCheckpoints =
            mutableMapOf<String, TableInfo.Column>()
        _columnsRealtimeCheckpoints.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("protocolVersion", TableInfo.Column("protocolVersion",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("lastReceivedEventId",
                TableInfo.Column("lastReceivedEventId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("lastAckedEventId", TableInfo.Column("lastAckedEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("pendingBoundarySinceEventId",
                TableInfo.Column("pendingBoundarySinceEventId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("pendingBoundaryNextEventId",
                TableInfo.Column("pendingBoundaryNextEventId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("pendingBoundaryHasMore",
                TableInfo.Column("pendingBoundaryHasMore", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeCheckpoints = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeCheckpoints = mutableSetOf<TableInfo.Index>()
        val _infoRealtimeCheckpoints = TableInfo("realtime_checkpoints",
                _columnsRealtimeCheckpoints, _foreignKeysRealtimeCheckpoints,
                _indicesRealtimeCheckpoints)
        val _existingRealtimeCheckpoints = TableInfo.read(connection, "realtime_checkpoints")
        if (!_infoRealtimeCheckpoints.equals(_existingRealtimeCheckpoints)) {
            return ValidationResult(false,
                    """
                        realtime_checkpoints(tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeCheckpoints + "\n Found:\n" + _existingRealtimeCheckpoints)
        }
        // Expected description of realtime_events; deviceId at position 1 and eventId at position
        // 2 form its key.
        val _columnsRealtimeEvents =
            mutableMapOf<String, TableInfo.Column>()
        _columnsRealtimeEvents.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("eventId", TableInfo.Column("eventId", "INTEGER", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("payloadDigest", TableInfo.Column("payloadDigest", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("ackState", TableInfo.Column("ackState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("ackConfirmedAt", TableInfo.Column("ackConfirmedAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeEvents = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeEvents = mutableSetOf<TableInfo.Index>()
        _indicesRealtimeEvents.add(TableInfo.Index("index_realtime_events_deviceId_ackState_eventId",
                false, listOf("deviceId", "ackState", "eventId"), listOf("ASC", "ASC", "ASC")))
        val _infoRealtimeEvents = TableInfo("realtime_events", _columnsRealtimeEvents,
                _foreignKeysRealtimeEvents, _indicesRealtimeEvents)
        val _existingRealtimeEvents = TableInfo.read(connection, "realtime_events")
        if (!_infoRealtimeEvents.equals(_existingRealtimeEvents)) {
            return ValidationResult(false,
                    """
                        realtime_events(tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeEvents + "\n Found:\n" + _existingRealtimeEvents)
        }
        // Expected description of realtime_backfills; deviceId, eventId, chatId and reason take
        // key positions 1 to 4.
        val _columnsRealtimeBackfills =
            mutableMapOf<String, TableInfo.Column>()
        _columnsRealtimeBackfills.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("eventId", TableInfo.Column("eventId", "INTEGER", true, 2,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 3, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("reason", TableInfo.Column("reason", "TEXT", true, 4, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("parentScopeId", TableInfo.Column("parentScopeId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("itemScopeId", TableInfo.Column("itemScopeId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeBackfills = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeBackfills = mutableSetOf<TableInfo.Index>()
        // Two non-unique indexes, one on state then nextAttemptAt and one on chatId alone,
        // matching the two CREATE INDEX statements.
        _indicesRealtimeBackfills.add(TableInfo.Index("index_realtime_backfills_state_nextAttemptAt",
                false, listOf("state", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesRealtimeBackfills.add(TableInfo.Index("index_realtime_backfills_chatId", false,
                listOf("chatId"), listOf("ASC")))
        val _infoRealtimeBackfills = TableInfo("realtime_backfills", _columnsRealtimeBackfills,
                _foreignKeysRealtimeBackfills, _indicesRealtimeBackfills)
        val _existingRealtimeBackfills = TableInfo.read(connection, "realtime_backfills")
        if (!_infoRealtimeBackfills.equals(_existingRealtimeBackfills)) {
            return ValidationResult(false,
                    """
                        realtime_backfills(tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeBackfills + "\n Found:\n" + _existingRealtimeBackfills)
        }
        // Expected description of group_message_read_states. chatId has position 1, groupId 0 and
        // messageId 2, so the key is chatId then messageId even though groupId sits between them
        // in the column list.
        val _columnsGroupMessageReadStates =
            mutableMapOf<String, TableInfo.Column>()
        _columnsGroupMessageReadStates.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("groupId", TableInfo.Column("groupId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("messageId", TableInfo.Column("messageId", "INTEGER",
                true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("readCount", TableInfo.Column("readCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("totalCount", TableInfo.Column("totalCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("sourceEventId", TableInfo.Column("sourceEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReadStates = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupMessageReadStates = mutableSetOf<TableInfo.Index>()
        _indicesGroupMessageReadStates.add(TableInfo.Index("index_group_message_read_states_groupId_messageId",
                false, listOf("groupId", "messageId"), listOf("ASC", "ASC")))
        val _infoGroupMessageReadStates = TableInfo("group_message_read_states",
                _columnsGroupMessageReadStates, _foreignKeysGroupMessageReadStates,
                _indicesGroupMessageReadStates)
        val _existingGroupMessageReadStates = TableInfo.read(connection,
                "group_message_read_states")
        if (!_infoGroupMessageReadStates.equals(_existingGroupMessageReadStates)) {
            return ValidationResult(false,
                    """
                        group_message_read_states(tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupMessageReadStates + "\n Found:\n" + _existingGroupMessageReadStates)
        }
        // Expected description of group_message_read_members; chatId 1, messageId 2 and userId 3
        // give the key order, while groupId has position 0 and is not part of it.
        val _columnsGroupMessageReadMembers =
            mutableMapOf<String, TableInfo.Column>()
        _columnsGroupMessageReadMembers.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupId", TableInfo.Column("groupId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("messageId", TableInfo.Column("messageId", "INTEGER",
                true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("userId", TableInfo.Column("userId", "INTEGER", true, 3,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("userName", TableInfo.Column("userName", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupAlias", TableInfo.Column("groupAlias", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupNickname", TableInfo.Column("groupNickname",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("iconGaussian", TableInfo.Column("iconGaussian", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // read is stored as INTEGER and NOT NULL, and it is the last column of the index described
        // below.
        _columnsGroupMessageReadMembers.put("read", TableInfo.Column("read", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("sourceEventId", TableInfo.Column("sourceEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReadMembers = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupMessageReadMembers = mutableSetOf<TableInfo.Index>()
        _indicesGroupMessageReadMembers.add(TableInfo.Index("index_group_message_read_members_groupId_messageId_read",
                false, listOf("groupId", "messageId", "read"), listOf("ASC", "ASC", "ASC")))
        val _infoGroupMessageReadMembers = TableInfo("group_message_read_members",
                _columnsGroupMessageReadMembers, _foreignKeysGroupMessageReadMembers,
                _indicesGroupMessageReadMembers)
        val _existingGroupMessageReadMembers = TableInfo.read(connection,
                "group_message_read_members")
        if (!_infoGroupMessageReadMembers.equals(_existingGroupMessageReadMembers)) {
            return ValidationResult(false,
                    """
                        group_message_read_members(tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupMessageReadMembers + "\n Found:\n" + _existingGroupMessageReadMembers)
        }
        // Expected description of group_thread_settings, keyed by groupId alone with no foreign
        // keys or indexes.
        val _columnsGroupThreadSettings =
            mutableMapOf<String, TableInfo.Column>()
        _columnsGroupThreadSettings.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("maxThreadCount", TableInfo.Column("maxThreadCount",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("threadVersion", TableInfo.Column("threadVersion", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("canManageThreads",
                TableInfo.Column("canManageThreads", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("sourceEventId", TableInfo.Column("sourceEventId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupThreadSettings = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupThreadSettings = mutableSetOf<TableInfo.Index>()
        val _infoGroupThreadSettings = TableInfo("group_thread_settings",
                _columnsGroupThreadSettings, _foreignKeysGroupThreadSettings,
                _indicesGroupThreadSettings)
        val _existingGroupThreadSettings = TableInfo.read(connection, "group_thread_settings")
        if (!_infoGroupThreadSettings.equals(_existingGroupThreadSettings)) {
            return ValidationResult(false,
                    """
                        group_thread_settings(tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupThreadSettings + "\n Found:\n" + _existingGroupThreadSettings)
        }
        // Expected description of group_threads; groupId at position 1 and threadId at position 2
        // form its key, and every column is NOT NULL.
        val _columnsGroupThreads = mutableMapOf<String, TableInfo.Column>()
        _columnsGroupThreads.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("threadId", TableInfo.Column("threadId", "INTEGER", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("iconColor", TableInfo.Column("iconColor", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("creatorId", TableInfo.Column("creatorId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("messageCount", TableInfo.Column("messageCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("lastMessageTime", TableInfo.Column("lastMessageTime", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("latestChatIdx", TableInfo.Column("latestChatIdx", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("mentionedCount", TableInfo.Column("mentionedCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("muteUntil", TableInfo.Column("muteUntil", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("readChatIdx", TableInfo.Column("readChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("threadVersion", TableInfo.Column("threadVersion", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("snapshotVersion", TableInfo.Column("snapshotVersion", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("sourceEventId", TableInfo.Column("sourceEventId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupThreads = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupThreads = mutableSetOf<TableInfo.Index>()
        _indicesGroupThreads.add(TableInfo.Index("index_group_threads_chatId", false,
                listOf("chatId"), listOf("ASC")))
        // Four ASC entries, one for each of groupId, pinned, sortOrder and threadId, matching the
        // column order of the CREATE INDEX statement.
        _indicesGroupThreads.add(TableInfo.Index("index_group_threads_groupId_pinned_sortOrder_threadId",
                false, listOf("groupId", "pinned", "sortOrder", "threadId"), listOf("ASC", "ASC",
                "ASC", "ASC")))
        val _infoGroupThreads = TableInfo("group_threads", _columnsGroupThreads,
                _foreignKeysGroupThreads, _indicesGroupThreads)
        val _existingGroupThreads = TableInfo.read(connection, "group_threads")
        if (!_infoGroupThreads.equals(_existingGroupThreads)) {
            return ValidationResult(false,
                    """
                        group_threads(tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupThreads + "\n Found:\n" + _existingGroupThreads)
        }
        // Reached only after all sixteen comparisons have matched; no message is needed on
        // success.
        return ValidationResult(true, null)
    }
}
