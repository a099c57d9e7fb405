/*
 * Defines the Room database that hands out the DAOs and can take ownership of one coroutine
 * dispatcher used for queries. A dispatcher is handed over once through ownQueryDispatcher, and
 * close shuts the database and then that dispatcher.
 */
package tech.pelmevex.matrixxchat.core.database

import androidx.room3.RoomDatabase
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao
import tech.pelmevex.matrixxchat.core.database.dao.ConversationSyncDao
import tech.pelmevex.matrixxchat.core.database.dao.GroupRecoveryDao
import tech.pelmevex.matrixxchat.core.database.dao.HistoryDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageUndoDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.database.dao.OutboxDao
import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao

abstract class MatrixDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationListDao
    abstract fun conversationSyncDao(): ConversationSyncDao
    abstract fun messageDao(): MessageDao
    abstract fun messageWriteDao(): MessageWriteDao
    abstract fun messageUndoDao(): MessageUndoDao
    abstract fun historyDao(): HistoryDao
    abstract fun outboxDao(): OutboxDao
    abstract fun realtimeDao(): RealtimeDao
    abstract fun groupRecoveryDao(): GroupRecoveryDao

    /**
     * Stays null until a dispatcher is handed over; the atomic reference keeps handover and close
     * from racing.
     */
    private val ownedQueryDispatcher = AtomicReference<ExecutorCoroutineDispatcher?>()

    /** Hands the dispatcher to this database, which closes it together with itself. */
    internal fun ownQueryDispatcher(dispatcher: ExecutorCoroutineDispatcher) {
        // compareAndSet fails when a dispatcher is already held, so a second handover throws
        // IllegalStateException rather than replacing the first.
        check(ownedQueryDispatcher.compareAndSet(null, dispatcher)) {
            "A database can own only one query dispatcher"
        }
    }

    final override fun close() {
        // getAndSet(null) takes the dispatcher out, so a repeated close finds null and closes it
        // only once.
        val dispatcher = ownedQueryDispatcher.getAndSet(null)
        try {
            super.close()
        } finally {
            // Runs in finally, so the dispatcher is closed even when super.close() throws.
            dispatcher?.close()
        }
    }
}
