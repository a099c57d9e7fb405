/*
 * Upgrades the account database schema one version at a time, from version 1 through version 10.
 * Each Migration object names its start and end versions and runs its own list of SQL statements
 * in order on the connection Room hands it. Each list either creates new tables and indexes or
 * adds columns to existing tables with defaults that fill rows already stored. Because every
 * version step has its own object, a database at any earlier version is brought forward by running
 * the later steps in sequence.
 */
package tech.pelmevex.matrixxchat.core.database

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * The statements run strictly in list order, and a statement that throws stops the rest of this
 * step. The list is declared further down the file but is read only inside migrate; file
 * initialization has finished by then, so the list is already set.
 */
val MIGRATION_1_2 = object : Migration(startVersion = 1, endVersion = 2) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration1To2Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_2_3 = object : Migration(startVersion = 2, endVersion = 3) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration2To3Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_3_4 = object : Migration(startVersion = 3, endVersion = 4) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration3To4Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_4_5 = object : Migration(startVersion = 4, endVersion = 5) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration4To5Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_5_6 = object : Migration(startVersion = 5, endVersion = 6) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration5To6Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_6_7 = object : Migration(startVersion = 6, endVersion = 7) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration6To7Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_7_8 = object : Migration(startVersion = 7, endVersion = 8) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration7To8Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_8_9 = object : Migration(startVersion = 8, endVersion = 9) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration8To9Statements.forEach { statement ->
            connection.execSQL(statement)
        }
    }
}

val MIGRATION_9_10 = object : Migration(startVersion = 9, endVersion = 10) {
    override suspend fun migrate(connection: SQLiteConnection) {
        migration9To10Statements.forEach { statement -> connection.execSQL(statement) }
    }
}

/**
 * Every CREATE here uses IF NOT EXISTS, so a table or index that already exists is skipped instead
 * of failing the step.
 */
val migration1To2Statements = listOf(
    """
        CREATE TABLE IF NOT EXISTS conversation_sync_states (
            scopeKey TEXT NOT NULL,
            contractVersion TEXT NOT NULL,
            includeArchived INTEGER NOT NULL,
            workspaceId INTEGER,
            phase TEXT NOT NULL,
            snapshotRevision TEXT,
            nextSnapshotCursor TEXT,
            changeCursor TEXT,
            lastAppliedSequence INTEGER NOT NULL,
            lastWatermark INTEGER NOT NULL,
            lastServerTime INTEGER NOT NULL,
            lastRequestKind TEXT,
            lastRequestCursorKey TEXT,
            lastResponseDigest TEXT,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(scopeKey)
        )
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS conversation_sync_memberships (
            scopeKey TEXT NOT NULL,
            chatId INTEGER NOT NULL,
            snapshotRevision TEXT NOT NULL,
            remoteRevision TEXT NOT NULL,
            PRIMARY KEY(scopeKey, chatId),
            FOREIGN KEY(chatId) REFERENCES conversations(chatId) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_conversation_sync_memberships_chatId
        ON conversation_sync_memberships(chatId)
    """.trimIndent(),
)

/**
 * SQLite only accepts ADD COLUMN with NOT NULL when a default is given. Existing conversations
 * therefore get an empty draft, archiveKind NONE and markedUnread 0, while the other new columns
 * start as NULL.
 */
val migration2To3Statements = listOf(
    "ALTER TABLE conversations ADD COLUMN draftText TEXT NOT NULL DEFAULT ''",
    "ALTER TABLE conversations ADD COLUMN archiveKind TEXT NOT NULL DEFAULT 'NONE'",
    "ALTER TABLE conversations ADD COLUMN archiveAtChatIdx INTEGER",
    "ALTER TABLE conversations ADD COLUMN markedUnread INTEGER NOT NULL DEFAULT 0",
    "ALTER TABLE conversations ADD COLUMN pinOverrideSort INTEGER",
    "ALTER TABLE conversations ADD COLUMN muteOverride INTEGER",
    "ALTER TABLE conversations ADD COLUMN removedThroughChatIdx INTEGER",
    "UPDATE conversations SET archiveKind = 'REMOTE' WHERE archived = 1",
    """
        CREATE INDEX IF NOT EXISTS index_conversations_archiveKind_removedThroughChatIdx_serverSort_lastActivityAt_chatId
        ON conversations(archiveKind, removedThroughChatIdx, serverSort, lastActivityAt, chatId)
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS conversation_list_actions (
            actionKey TEXT NOT NULL,
            operationId TEXT NOT NULL,
            chatId INTEGER NOT NULL,
            kind TEXT NOT NULL,
            desiredValue INTEGER NOT NULL,
            previousPinOverrideSort INTEGER,
            previousMuteOverride INTEGER,
            previousRemovedThroughChatIdx INTEGER,
            state TEXT NOT NULL,
            attemptCount INTEGER NOT NULL,
            createdAt INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(actionKey),
            FOREIGN KEY(chatId) REFERENCES conversations(chatId) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_conversation_list_actions_chatId
        ON conversation_list_actions(chatId)
    """.trimIndent(),
    """
        CREATE UNIQUE INDEX IF NOT EXISTS index_conversation_list_actions_operationId
        ON conversation_list_actions(operationId)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_conversation_list_actions_state_createdAt
        ON conversation_list_actions(state, createdAt)
    """.trimIndent(),
)

/**
 * History windows that already exist get contractVersion legacy. Their cursor, request key and
 * digest columns start as NULL.
 */
val migration3To4Statements = listOf(
    "ALTER TABLE history_windows ADD COLUMN contractVersion TEXT NOT NULL DEFAULT 'legacy'",
    "ALTER TABLE history_windows ADD COLUMN olderCursor TEXT",
    "ALTER TABLE history_windows ADD COLUMN newerCursor TEXT",
    "ALTER TABLE history_windows ADD COLUMN lastRequestKey TEXT",
    "ALTER TABLE history_windows ADD COLUMN lastResponseDigest TEXT",
)

/**
 * These three realtime tables have no foreign keys, so their rows are not removed by deletes in
 * other tables.
 */
val migration4To5Statements = listOf(
    """
        CREATE TABLE IF NOT EXISTS realtime_checkpoints (
            deviceId TEXT NOT NULL,
            protocolVersion INTEGER NOT NULL,
            lastReceivedEventId INTEGER NOT NULL,
            lastAckedEventId INTEGER NOT NULL,
            pendingBoundarySinceEventId INTEGER,
            pendingBoundaryNextEventId INTEGER,
            pendingBoundaryHasMore INTEGER,
            phase TEXT NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(deviceId)
        )
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS realtime_events (
            deviceId TEXT NOT NULL,
            eventId INTEGER NOT NULL,
            payloadDigest TEXT NOT NULL,
            kind TEXT NOT NULL,
            ackState TEXT NOT NULL,
            receivedAt INTEGER NOT NULL,
            ackConfirmedAt INTEGER,
            PRIMARY KEY(deviceId, eventId)
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_realtime_events_deviceId_ackState_eventId
        ON realtime_events(deviceId, ackState, eventId)
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS realtime_backfills (
            deviceId TEXT NOT NULL,
            eventId INTEGER NOT NULL,
            chatId INTEGER NOT NULL,
            reason TEXT NOT NULL,
            state TEXT NOT NULL,
            attemptCount INTEGER NOT NULL,
            nextAttemptAt INTEGER NOT NULL,
            lastError TEXT,
            createdAt INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(deviceId, eventId, chatId, reason)
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_realtime_backfills_state_nextAttemptAt
        ON realtime_backfills(state, nextAttemptAt)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_realtime_backfills_chatId
        ON realtime_backfills(chatId)
    """.trimIndent(),
)

/**
 * Backfill rows that already exist get parentScopeId and itemScopeId 0, the declared default.
 */
val migration5To6Statements = listOf(
    "ALTER TABLE realtime_backfills ADD COLUMN parentScopeId INTEGER NOT NULL DEFAULT 0",
    "ALTER TABLE realtime_backfills ADD COLUMN itemScopeId INTEGER NOT NULL DEFAULT 0",
    """
        CREATE TABLE IF NOT EXISTS group_message_read_states (
            chatId INTEGER NOT NULL,
            groupId INTEGER NOT NULL,
            messageId INTEGER NOT NULL,
            readCount INTEGER NOT NULL,
            unreadCount INTEGER NOT NULL,
            totalCount INTEGER NOT NULL,
            sourceEventId INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(chatId, messageId)
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_group_message_read_states_groupId_messageId
        ON group_message_read_states(groupId, messageId)
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS group_message_read_members (
            chatId INTEGER NOT NULL,
            groupId INTEGER NOT NULL,
            messageId INTEGER NOT NULL,
            userId INTEGER NOT NULL,
            userName TEXT NOT NULL,
            groupAlias TEXT NOT NULL,
            groupNickname TEXT NOT NULL,
            icon TEXT NOT NULL,
            iconGaussian TEXT NOT NULL,
            read INTEGER NOT NULL,
            readAt INTEGER,
            sourceEventId INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(chatId, messageId, userId)
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_group_message_read_members_groupId_messageId_read
        ON group_message_read_members(groupId, messageId, read)
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS group_thread_settings (
            groupId INTEGER NOT NULL,
            chatId INTEGER NOT NULL,
            enabled INTEGER NOT NULL,
            maxThreadCount INTEGER NOT NULL,
            threadVersion INTEGER NOT NULL,
            canManageThreads INTEGER NOT NULL,
            sourceEventId INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(groupId)
        )
    """.trimIndent(),
    """
        CREATE TABLE IF NOT EXISTS group_threads (
            groupId INTEGER NOT NULL,
            threadId INTEGER NOT NULL,
            chatId INTEGER NOT NULL,
            name TEXT NOT NULL,
            icon TEXT NOT NULL,
            iconColor TEXT NOT NULL,
            isDefault INTEGER NOT NULL,
            status INTEGER NOT NULL,
            sortOrder INTEGER NOT NULL,
            creatorId INTEGER NOT NULL,
            messageCount INTEGER NOT NULL,
            lastMessagePreview TEXT NOT NULL,
            lastMessageTime INTEGER NOT NULL,
            latestChatIdx INTEGER NOT NULL,
            unreadCount INTEGER NOT NULL,
            mentionedCount INTEGER NOT NULL,
            muted INTEGER NOT NULL,
            muteUntil INTEGER NOT NULL,
            pinned INTEGER NOT NULL,
            readChatIdx INTEGER NOT NULL,
            markedUnread INTEGER NOT NULL,
            createTime INTEGER NOT NULL,
            updateTime INTEGER NOT NULL,
            threadVersion INTEGER NOT NULL,
            snapshotVersion INTEGER NOT NULL,
            sourceEventId INTEGER NOT NULL,
            PRIMARY KEY(groupId, threadId)
        )
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_group_threads_chatId
        ON group_threads(chatId)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_group_threads_groupId_pinned_sortOrder_threadId
        ON group_threads(groupId, pinned, sortOrder, threadId)
    """.trimIndent(),
)

/**
 * Existing conversations get draftMode STANDARD, and their three draft target columns start as
 * NULL.
 */
val migration6To7Statements = listOf(
    "ALTER TABLE conversations ADD COLUMN draftMode TEXT NOT NULL DEFAULT 'STANDARD'",
    "ALTER TABLE conversations ADD COLUMN draftTargetLocalId TEXT",
    "ALTER TABLE conversations ADD COLUMN draftTargetMessageId INTEGER",
    "ALTER TABLE conversations ADD COLUMN draftTargetPreview TEXT",
)

/**
 * Existing conversations start with recordingState IDLE, recordingElapsedMillis 0 and a NULL
 * recordingDraftId.
 */
val migration7To8Statements = listOf(
    "ALTER TABLE conversations ADD COLUMN recordingState TEXT NOT NULL DEFAULT 'IDLE'",
    "ALTER TABLE conversations ADD COLUMN recordingDraftId TEXT",
    "ALTER TABLE conversations ADD COLUMN recordingElapsedMillis INTEGER NOT NULL DEFAULT 0",
)

/**
 * Existing outbox operations get failureClass UNCLASSIFIED and failurePolicyVersion 0.
 */
val migration8To9Statements = listOf(
    "ALTER TABLE outbox_operations ADD COLUMN failureClass TEXT NOT NULL DEFAULT 'UNCLASSIFIED'",
    "ALTER TABLE outbox_operations ADD COLUMN failurePolicyVersion INTEGER NOT NULL DEFAULT 0",
)

/**
 * The previous* columns keep an operation's outbox and delivery state so it can be put back later.
 * Deleting either the referenced message or the referenced outbox operation cascades and removes
 * the undo row.
 */
val migration9To10Statements = listOf(
    """
        CREATE TABLE IF NOT EXISTS message_undo_actions (
            actionId TEXT NOT NULL,
            presentationId INTEGER,
            operationId TEXT NOT NULL,
            messageLocalId TEXT NOT NULL,
            cmid TEXT NOT NULL,
            chatId INTEGER NOT NULL,
            kind TEXT NOT NULL,
            state TEXT NOT NULL,
            previousOutboxState TEXT NOT NULL,
            previousMessageDeliveryState TEXT NOT NULL,
            previousAttemptCount INTEGER NOT NULL,
            previousNextAttemptAt INTEGER NOT NULL,
            previousLastErrorCode TEXT,
            previousFailureClass TEXT NOT NULL,
            previousFailurePolicyVersion INTEGER NOT NULL,
            previousOutboxUpdatedAt INTEGER NOT NULL,
            expiresAt INTEGER NOT NULL,
            createdAt INTEGER NOT NULL,
            updatedAt INTEGER NOT NULL,
            PRIMARY KEY(actionId),
            FOREIGN KEY(messageLocalId) REFERENCES messages(localId) ON UPDATE NO ACTION ON DELETE CASCADE,
            FOREIGN KEY(operationId) REFERENCES outbox_operations(operationId) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent(),
    """
        CREATE UNIQUE INDEX IF NOT EXISTS index_message_undo_actions_presentationId
        ON message_undo_actions(presentationId)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_message_undo_actions_operationId
        ON message_undo_actions(operationId)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_message_undo_actions_messageLocalId
        ON message_undo_actions(messageLocalId)
    """.trimIndent(),
    """
        CREATE INDEX IF NOT EXISTS index_message_undo_actions_chatId_state_expiresAt
        ON message_undo_actions(chatId, state, expiresAt)
    """.trimIndent(),
)
