package tech.pelmevex.matrixxchat.core.database

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

// Room open delegate of MatrixDatabase_Impl: creates, drops and prepares the database tables when
// the database is opened or migrated.
internal class MatrixDatabaseImplCreateOpenDelegate_openDelegateClosure(
    private val database: MatrixDatabase_Impl,
) : RoomOpenDelegate(10, "d1894e54fee442a74bab4ef48e452c2f", "13e4dc479683edd83170d63439df2a97") {
    /**
     * Every statement uses IF NOT EXISTS, so running this against a database that already holds
     * some of the tables or indexes leaves them untouched instead of failing.
     */
    public override suspend fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`chatId` INTEGER NOT NULL, `title` TEXT NOT NULL, `preview` TEXT NOT NULL, `serverSort` INTEGER NOT NULL, `lastActivityAt` INTEGER NOT NULL, `draftText` TEXT NOT NULL, `draftMode` TEXT NOT NULL, `draftTargetLocalId` TEXT, `draftTargetMessageId` INTEGER, `draftTargetPreview` TEXT, `recordingState` TEXT NOT NULL, `recordingDraftId` TEXT, `recordingElapsedMillis` INTEGER NOT NULL, `draftUpdatedAt` INTEGER, `localActivityAt` INTEGER, `lastMessageLocalId` TEXT, `maxChatIdx` INTEGER NOT NULL, `readChatIdx` INTEGER NOT NULL, `otherReadIdx` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `mentionCount` INTEGER NOT NULL, `reactionCount` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `archiveKind` TEXT NOT NULL, `archiveAtChatIdx` INTEGER, `markedUnread` INTEGER NOT NULL, `pinOverrideSort` INTEGER, `muteOverride` INTEGER, `removedThroughChatIdx` INTEGER, `sourceRevision` TEXT, PRIMARY KEY(`chatId`))")
        // Column order serves list queries that filter on archived and sort by serverSort, then
        // lastActivityAt, with chatId as the final tie breaker; reordering the columns stops the
        // index from covering that sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_archived_serverSort_lastActivityAt_chatId` ON `conversations` (`archived`, `serverSort`, `lastActivityAt`, `chatId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_archiveKind_removedThroughChatIdx_serverSort_lastActivityAt_chatId` ON `conversations` (`archiveKind`, `removedThroughChatIdx`, `serverSort`, `lastActivityAt`, `chatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_list_actions` (`actionKey` TEXT NOT NULL, `operationId` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `desiredValue` INTEGER NOT NULL, `previousPinOverrideSort` INTEGER, `previousMuteOverride` INTEGER, `previousRemovedThroughChatIdx` INTEGER, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`actionKey`), FOREIGN KEY(`chatId`) REFERENCES `conversations`(`chatId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_list_actions_chatId` ON `conversation_list_actions` (`chatId`)")
        // One list action per operationId; a repeated insert with the same operationId fails or is
        // replaced according to the DAO's conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_conversation_list_actions_operationId` ON `conversation_list_actions` (`operationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_list_actions_state_createdAt` ON `conversation_list_actions` (`state`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_sync_states` (`scopeKey` TEXT NOT NULL, `contractVersion` TEXT NOT NULL, `includeArchived` INTEGER NOT NULL, `workspaceId` INTEGER, `phase` TEXT NOT NULL, `snapshotRevision` TEXT, `nextSnapshotCursor` TEXT, `changeCursor` TEXT, `lastAppliedSequence` INTEGER NOT NULL, `lastWatermark` INTEGER NOT NULL, `lastServerTime` INTEGER NOT NULL, `lastRequestKind` TEXT, `lastRequestCursorKey` TEXT, `lastResponseDigest` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_sync_memberships` (`scopeKey` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `snapshotRevision` TEXT NOT NULL, `remoteRevision` TEXT NOT NULL, PRIMARY KEY(`scopeKey`, `chatId`), FOREIGN KEY(`chatId`) REFERENCES `conversations`(`chatId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_sync_memberships_chatId` ON `conversation_sync_memberships` (`chatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`localId` TEXT NOT NULL, `messageId` INTEGER, `cmid` TEXT, `chatId` INTEGER NOT NULL, `chatIdx` INTEGER, `localSequence` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `payloadDigest` TEXT NOT NULL, `serverTime` INTEGER, `createdAt` INTEGER NOT NULL, `deliveryState` TEXT NOT NULL, `threadScope` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `editedAt` INTEGER, `recalled` INTEGER NOT NULL, PRIMARY KEY(`localId`))")
        // As with cmid, a NULL chatIdx never collides, so several messages in one chat may lack an
        // index; only two rows with the same chatId and the same non-null chatIdx conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_chatId_chatIdx` ON `messages` (`chatId`, `chatIdx`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_messageId` ON `messages` (`messageId`)")
        // cmid is nullable and SQLite treats each NULL as distinct in a unique index, so any
        // number of messages without a cmid may coexist, while two equal non-null cmids are
        // rejected.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_cmid` ON `messages` (`cmid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_threadScope_localSequence` ON `messages` (`chatId`, `threadScope`, `localSequence`)")
        // This table references outbox_operations, which is created further down; SQLite resolves
        // foreign key targets only when rows are written, so the order of creation does not matter
        // here, but inserting undo actions before the outbox row exists fails while foreign keys
        // are on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_undo_actions` (`actionId` TEXT NOT NULL, `presentationId` INTEGER, `operationId` TEXT NOT NULL, `messageLocalId` TEXT NOT NULL, `cmid` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `state` TEXT NOT NULL, `previousOutboxState` TEXT NOT NULL, `previousMessageDeliveryState` TEXT NOT NULL, `previousAttemptCount` INTEGER NOT NULL, `previousNextAttemptAt` INTEGER NOT NULL, `previousLastErrorCode` TEXT, `previousFailureClass` TEXT NOT NULL, `previousFailurePolicyVersion` INTEGER NOT NULL, `previousOutboxUpdatedAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`actionId`), FOREIGN KEY(`messageLocalId`) REFERENCES `messages`(`localId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`operationId`) REFERENCES `outbox_operations`(`operationId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // presentationId is nullable, so rows without one are not constrained by this unique
        // index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_undo_actions_presentationId` ON `message_undo_actions` (`presentationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_operationId` ON `message_undo_actions` (`operationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_messageLocalId` ON `message_undo_actions` (`messageLocalId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_undo_actions_chatId_state_expiresAt` ON `message_undo_actions` (`chatId`, `state`, `expiresAt`)")
        // The DEFAULT clauses must match the entity's declared defaults, or Room's schema
        // validation reports a mismatch on open; existing rows added by a migration take
        // 'UNCLASSIFIED' and 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_operations` (`operationId` TEXT NOT NULL, `cmid` TEXT NOT NULL, `messageLocalId` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `operationKind` TEXT NOT NULL, `payload` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastErrorCode` TEXT, `failureClass` TEXT NOT NULL DEFAULT 'UNCLASSIFIED', `failurePolicyVersion` INTEGER NOT NULL DEFAULT 0, `securityEpoch` INTEGER, `routeKind` TEXT NOT NULL, `threadScope` TEXT NOT NULL, `leaseOwner` TEXT, `leaseExpiresAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_operations_cmid` ON `outbox_operations` (`cmid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_operations_state_nextAttemptAt` ON `outbox_operations` (`state`, `nextAttemptAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_operations_chatId_createdAt` ON `outbox_operations` (`chatId`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_windows` (`chatId` INTEGER NOT NULL, `threadScope` TEXT NOT NULL, `streamKind` TEXT NOT NULL, `oldestChatIdx` INTEGER, `newestChatIdx` INTEGER, `localOlderBoundary` TEXT NOT NULL, `localNewerBoundary` TEXT NOT NULL, `serverOlderBoundary` TEXT NOT NULL, `serverNewerBoundary` TEXT NOT NULL, `snapshotHighWatermark` INTEGER, `sourceRevision` TEXT, `contractVersion` TEXT NOT NULL, `olderCursor` TEXT, `newerCursor` TEXT, `lastRequestKey` TEXT, `lastResponseDigest` TEXT, `lastAttemptAt` INTEGER, `lastSuccessAt` INTEGER, `lastError` TEXT, PRIMARY KEY(`chatId`, `threadScope`, `streamKind`))")
        // The full range start and end is part of the key, so two gaps with the same start but
        // different ends are separate rows; overlapping ranges are not prevented here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_gaps` (`chatId` INTEGER NOT NULL, `threadScope` TEXT NOT NULL, `streamKind` TEXT NOT NULL, `startIdx` INTEGER NOT NULL, `endIdx` INTEGER NOT NULL, `status` TEXT NOT NULL, `reason` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`chatId`, `threadScope`, `streamKind`, `startIdx`, `endIdx`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_gaps_status_nextAttemptAt` ON `sync_gaps` (`status`, `nextAttemptAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_checkpoints` (`deviceId` TEXT NOT NULL, `protocolVersion` INTEGER NOT NULL, `lastReceivedEventId` INTEGER NOT NULL, `lastAckedEventId` INTEGER NOT NULL, `pendingBoundarySinceEventId` INTEGER, `pendingBoundaryNextEventId` INTEGER, `pendingBoundaryHasMore` INTEGER, `phase` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_events` (`deviceId` TEXT NOT NULL, `eventId` INTEGER NOT NULL, `payloadDigest` TEXT NOT NULL, `kind` TEXT NOT NULL, `ackState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `ackConfirmedAt` INTEGER, PRIMARY KEY(`deviceId`, `eventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_events_deviceId_ackState_eventId` ON `realtime_events` (`deviceId`, `ackState`, `eventId`)")
        // The key allows one backfill per device, event, chat and reason; the same event may
        // therefore queue several backfills for one chat if the reasons differ.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `realtime_backfills` (`deviceId` TEXT NOT NULL, `eventId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `reason` TEXT NOT NULL, `parentScopeId` INTEGER NOT NULL, `itemScopeId` INTEGER NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceId`, `eventId`, `chatId`, `reason`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_backfills_state_nextAttemptAt` ON `realtime_backfills` (`state`, `nextAttemptAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_realtime_backfills_chatId` ON `realtime_backfills` (`chatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_read_states` (`chatId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `readCount` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `totalCount` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`chatId`, `messageId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_read_states_groupId_messageId` ON `group_message_read_states` (`groupId`, `messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_read_members` (`chatId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `userName` TEXT NOT NULL, `groupAlias` TEXT NOT NULL, `groupNickname` TEXT NOT NULL, `icon` TEXT NOT NULL, `iconGaussian` TEXT NOT NULL, `read` INTEGER NOT NULL, `readAt` INTEGER, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`chatId`, `messageId`, `userId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_read_members_groupId_messageId_read` ON `group_message_read_members` (`groupId`, `messageId`, `read`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_thread_settings` (`groupId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `maxThreadCount` INTEGER NOT NULL, `threadVersion` INTEGER NOT NULL, `canManageThreads` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_threads` (`groupId` INTEGER NOT NULL, `threadId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `iconColor` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `status` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `creatorId` INTEGER NOT NULL, `messageCount` INTEGER NOT NULL, `lastMessagePreview` TEXT NOT NULL, `lastMessageTime` INTEGER NOT NULL, `latestChatIdx` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `mentionedCount` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `muteUntil` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `readChatIdx` INTEGER NOT NULL, `markedUnread` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `threadVersion` INTEGER NOT NULL, `snapshotVersion` INTEGER NOT NULL, `sourceEventId` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `threadId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_threads_chatId` ON `group_threads` (`chatId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_threads_groupId_pinned_sortOrder_threadId` ON `group_threads` (`groupId`, `pinned`, `sortOrder`, `threadId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room reads row 42 back on open and compares its hash with the identity hash passed to
        // the constructor; if this literal and the constructor argument ever differ, opening fails
        // as a schema mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1894e54fee442a74bab4ef48e452c2f')")
    }

    /**
     * Tables are dropped parent first; with foreign_keys on, dropping a parent such as
     * conversations runs an implicit delete that cascades into its children, so the child rows are
     * gone before their own tables are dropped.
     */
    public override suspend fun dropAllTables(connection: SQLiteConnection) {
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

    public override suspend fun onCreate(connection: SQLiteConnection) {
    }

    public override suspend fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign key enforcement off per connection, so it must be switched on at
        // each open; without it the ON DELETE CASCADE clauses on conversation_list_actions,
        // conversation_sync_memberships and message_undo_actions would never fire and orphaned
        // rows would remain.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Invalidation tracking is set up on the same connection after foreign keys are on, so
        // observers get notified of changes made through this database.
        database.internalInitInvalidationTracker(connection)
    }

    public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        // Triggers that keep full-text tables in sync are removed before a migration runs, so a
        // migration that alters or recreates their tables does not trip over stale triggers; this
        // schema defines no FTS tables, so the call finds none to drop.
        dropFtsSyncTriggers(connection)
    }

    public override suspend fun onPostMigrate(connection: SQLiteConnection) {
    }

}
