/*
 * Hands out feedback presentation IDs that keep growing across restarts by storing the latest one
 * in private shared preferences. Each call moves to the IO dispatcher and takes a lock shared by
 * every instance in the process. It then reads the stored value, derives the next one with
 * nextFeedbackPresentationId, and writes it back synchronously before returning it.
 */
package tech.pelmevex.matrixxchat.system

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.data.MessageFeedbackPresentationIdAllocator

public class PersistentFeedbackPresentationIdAllocator(
    context: Context,
    private val wallClockMillis: () -> Long = { System.currentTimeMillis() },
) : MessageFeedbackPresentationIdAllocator {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override suspend fun nextId(): Long = withContext(Dispatchers.IO) {
        // Read, advance and persist atomically across all allocator instances in this process.
        synchronized(processLock) {
            val previous = preferences.getLong(KEY_LATEST_ID, 0L)
            val next = nextFeedbackPresentationId(
                previous = previous,
                wallClockMillis = wallClockMillis(),
            )
            // commit blocks until the write finishes and reports failure; a false result throws,
            // so an ID is returned only once it is stored.
            check(preferences.edit().putLong(KEY_LATEST_ID, next).commit()) {
                "Feedback presentation identity was not durably stored"
            }
            next
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "matrix_x_feedback_presentation_v1"
        const val KEY_LATEST_ID = "latest_id"
        val processLock = Any()
    }
}
