/*
 * Checks the upgrade path from the first schema to the current one. A version 1 file is built by
 * hand from the raw statements in the companion, seeded with one conversation and one outbox
 * operation, and stamped as version 1. Opening it through DatabaseFactory runs the migrations and
 * the schema check. The rows read back through the DAOs must keep their old values and show
 * defaults in the added columns. The reads only find chat 7 if the factory opens this same file
 * for the account name "migration".
 */
package tech.pelmevex.matrixxchat.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric gives the test an Android context and SQLite on the JVM; the stock Application keeps
 * the program's own application class from starting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseMigrationTest {
    @Test
    fun versionOneDatabaseMigratesToTenAndPassesSchemaValidation() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        // getDatabasePath only builds the path, and openOrCreateDatabase does not create a missing
        // databases directory, so the parent is made first.
        val file = context.getDatabasePath("matrix_x_chat_migration.db").apply { parentFile?.mkdirs() }
        // Version 1 is version 10 without every table and column that migrations 2 to 10 add.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            VERSION_1_SCHEMA.forEach(v1::execSQL)
            // Values are positional and follow the 18 version 1 columns in order, so any change to
            // the conversations statement below means rewriting this row. Chat 7 is seeded with
            // archived = 1, and this is the row the REMOTE archiveKind assertion checks.
            v1.execSQL(
                "INSERT INTO conversations VALUES (7, 'Seven', 'hi', 3, 100, NULL, NULL, NULL, 12, 10, 9, 2, 0, 0, 1, 0, 1, 'rev')",
            )
            // Also positional, with one value for each of the 17 version 1 outbox columns.
            v1.execSQL(
                "INSERT INTO outbox_operations VALUES ('o1', 'c1', 'l1', 7, 'SEND_MESSAGE', 'hi', 'QUEUED', 0, 0, NULL, NULL, 'STANDARD', '', NULL, NULL, 1, 1)",
            )
            v1.version = 1
        }

        // Opening runs MIGRATION_1_2 .. MIGRATION_9_10 and then the open delegate's validation,
        // which throws on any mismatch with the version 10 schema.
        val db = DatabaseFactory.create(context, "migration")
        // Closes the database even when an assertion fails.
        try {
            val conversation = db.conversationDao().conversation(7)!!
            assertEquals("REMOTE", conversation.archiveKind)
            assertEquals("IDLE" to "STANDARD", conversation.recordingState to conversation.draftMode)
            val operation = db.outboxDao().operation("o1")!!
            assertEquals("UNCLASSIFIED" to 0, operation.failureClass to operation.failurePolicyVersion)
        } finally {
            db.close()
        }
    }

    private companion object {
        /**
         * The statements run in list order, so each table exists before the indexes that name it.
         * None of the columns the assertions read (archiveKind, recordingState, draftMode,
         * failureClass, failurePolicyVersion) appear here, so their values can only come from
         * migrations.
         */
        val VERSION_1_SCHEMA = listOf(
            "CREATE TABLE conversations (chatId INTEGER NOT NULL, title TEXT NOT NULL, preview TEXT NOT NULL, serverSort INTEGER NOT NULL, lastActivityAt INTEGER NOT NULL, draftUpdatedAt INTEGER, localActivityAt INTEGER, lastMessageLocalId TEXT, maxChatIdx INTEGER NOT NULL, readChatIdx INTEGER NOT NULL, otherReadIdx INTEGER NOT NULL, unreadCount INTEGER NOT NULL, mentionCount INTEGER NOT NULL, reactionCount INTEGER NOT NULL, archived INTEGER NOT NULL, muted INTEGER NOT NULL, pinned INTEGER NOT NULL, sourceRevision TEXT, PRIMARY KEY(chatId))",
            "CREATE INDEX index_conversations_archived_serverSort_lastActivityAt_chatId ON conversations (archived, serverSort, lastActivityAt, chatId)",
            "CREATE TABLE messages (localId TEXT NOT NULL, messageId INTEGER, cmid TEXT, chatId INTEGER NOT NULL, chatIdx INTEGER, localSequence INTEGER NOT NULL, senderId INTEGER NOT NULL, type TEXT NOT NULL, text TEXT NOT NULL, payloadDigest TEXT NOT NULL, serverTime INTEGER, createdAt INTEGER NOT NULL, deliveryState TEXT NOT NULL, threadScope TEXT NOT NULL, isOutgoing INTEGER NOT NULL, editedAt INTEGER, recalled INTEGER NOT NULL, PRIMARY KEY(localId))",
            "CREATE UNIQUE INDEX index_messages_chatId_chatIdx ON messages (chatId, chatIdx)",
            "CREATE INDEX index_messages_messageId ON messages (messageId)",
            "CREATE UNIQUE INDEX index_messages_cmid ON messages (cmid)",
            "CREATE INDEX index_messages_chatId_threadScope_localSequence ON messages (chatId, threadScope, localSequence)",
            "CREATE TABLE outbox_operations (operationId TEXT NOT NULL, cmid TEXT NOT NULL, messageLocalId TEXT NOT NULL, chatId INTEGER NOT NULL, operationKind TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL, attemptCount INTEGER NOT NULL, nextAttemptAt INTEGER NOT NULL, lastErrorCode TEXT, securityEpoch INTEGER, routeKind TEXT NOT NULL, threadScope TEXT NOT NULL, leaseOwner TEXT, leaseExpiresAt INTEGER, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(operationId))",
            "CREATE UNIQUE INDEX index_outbox_operations_cmid ON outbox_operations (cmid)",
            "CREATE INDEX index_outbox_operations_state_nextAttemptAt ON outbox_operations (state, nextAttemptAt)",
            "CREATE INDEX index_outbox_operations_chatId_createdAt ON outbox_operations (chatId, createdAt)",
            "CREATE TABLE history_windows (chatId INTEGER NOT NULL, threadScope TEXT NOT NULL, streamKind TEXT NOT NULL, oldestChatIdx INTEGER, newestChatIdx INTEGER, localOlderBoundary TEXT NOT NULL, localNewerBoundary TEXT NOT NULL, serverOlderBoundary TEXT NOT NULL, serverNewerBoundary TEXT NOT NULL, snapshotHighWatermark INTEGER, sourceRevision TEXT, lastAttemptAt INTEGER, lastSuccessAt INTEGER, lastError TEXT, PRIMARY KEY(chatId, threadScope, streamKind))",
            "CREATE TABLE sync_gaps (chatId INTEGER NOT NULL, threadScope TEXT NOT NULL, streamKind TEXT NOT NULL, startIdx INTEGER NOT NULL, endIdx INTEGER NOT NULL, status TEXT NOT NULL, reason TEXT NOT NULL, attemptCount INTEGER NOT NULL, nextAttemptAt INTEGER NOT NULL, lastError TEXT, PRIMARY KEY(chatId, threadScope, streamKind, startIdx, endIdx))",
            "CREATE INDEX index_sync_gaps_status_nextAttemptAt ON sync_gaps (status, nextAttemptAt)",
        )
    }
}
