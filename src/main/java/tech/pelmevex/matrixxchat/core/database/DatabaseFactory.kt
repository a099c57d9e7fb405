/*
 * Opens or removes the SQLite database that belongs to one account, keyed by a validated account
 * id. create builds a Room database on its own single-thread query dispatcher and registers the
 * migration chain. deleteAccountDatabase removes the database and then checks that no side files
 * remain. Both methods go through databaseName, so an id it rejects fails before any thread is
 * started or any file is touched.
 */
package tech.pelmevex.matrixxchat.core.database

import android.content.Context
import androidx.room3.Room
import androidx.sqlite.driver.AndroidSQLiteDriver
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.asCoroutineDispatcher

internal object DatabaseFactory {
    /**
     * Shared by every create call, so each query thread gets a distinct name: the first is
     * matrix-room-1, the next matrix-room-2.
     */
    private val queryThreadSequence = AtomicLong()

    fun create(context: Context, accountId: String): MatrixDatabase {
        val databaseName = databaseName(accountId)
        // Each database gets one thread, so its queries run one at a time.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "matrix-room-${queryThreadSequence.incrementAndGet()}")
        }
        val dispatcher = executor.asCoroutineDispatcher()
        try {
            return Room.databaseBuilder<MatrixDatabase>(
                context = context.applicationContext,
                name = databaseName,
            ).setDriver(AndroidSQLiteDriver())
                .setQueryCoroutineContext(dispatcher)
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                )
                .build()
                .also { database -> database.ownQueryDispatcher(dispatcher) }
        } catch (throwable: Throwable) {
            // Closing the dispatcher shuts the executor down, so a failed build leaves no idle
            // thread behind before the error is rethrown.
            dispatcher.close()
            throw throwable
        }
    }

    fun deleteAccountDatabase(context: Context, accountId: String) {
        val databaseName = databaseName(accountId)
        context.applicationContext.deleteDatabase(databaseName)
        val databaseFile = context.applicationContext.getDatabasePath(databaseName)
        val residualFiles = listOf(
            databaseFile,
            File("${databaseFile.path}-wal"),
            File("${databaseFile.path}-shm"),
            File("${databaseFile.path}-journal"),
        )
        // The boolean that deleteDatabase returns is ignored. Instead, the main, -wal, -shm and
        // -journal files are each tested, and IllegalStateException is thrown if any of them still
        // exists.
        check(residualFiles.none(File::exists)) { "Account database files remain after deletion" }
    }

    private fun databaseName(accountId: String): String {
        // Accepts 1 to 64 letters, digits, underscores or hyphens, so a dot or slash can never
        // reach the file name; account acc_1 maps to matrix_x_chat_acc_1.db.
        require(accountId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "Invalid account database key" }
        return "matrix_x_chat_$accountId.db"
    }
}
