/*
 * Coordinates background outbox retry tests through files in filesDir/outbox_work_probe, not
 * through in-memory fields. A test calls reset, which can place a block marker, and records the
 * expected ids. The worker calls recordStart to get its run number, then awaitReleaseIfNeeded,
 * then recordSuccess. The test reads events and calls releaseFirstRun to unblock the first run.
 * fileLock serializes every file access except the polling loop.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.delay

/** Instrumentation rendezvous for debug-build background retry tests. */
object DebugOutboxWorkProbe {
    const val DIRECTORY_NAME: String = "outbox_work_probe"
    const val EVENTS_FILE_NAME: String = "events.log"

    private const val RELEASE_FIRST_FILE_NAME: String = "release_first"
    private const val EXPECTED_WORK_ID_FILE_NAME: String = "expected_work_id"
    private const val EXPECTED_SYSTEM_JOB_ID_FILE_NAME: String = "expected_system_job_id"
    private const val RUN_COUNT_FILE_NAME: String = "run_count"
    private const val BLOCK_FIRST_FILE_NAME: String = "block_first"
    private const val RELEASE_POLL_MILLIS: Long = 25L
    private val fileLock: Any = Any()

    /**
     * Wipes all earlier probe state, including the run count, the events and any release marker,
     * so run numbering starts again at 1.
     */
    fun reset(context: Context, blockFirstRun: Boolean) {
        synchronized(fileLock) {
            val directory = directory(context)
            if (directory.exists() && !directory.deleteRecursively()) {
                error("Could not reset the debug outbox work probe")
            }
            // The directory was just removed, so mkdirs returning false here means creation failed
            // and not that the directory already existed.
            if (!directory.mkdirs()) {
                error("Could not create the debug outbox work probe directory")
            }
            // Without this marker, awaitReleaseIfNeeded returns at once even for run 1.
            if (blockFirstRun) blockFirstFile(context).writeText("blocked")
        }
    }

    fun releaseFirstRun(context: Context) {
        synchronized(fileLock) {
            ensureDirectory(context)
            releaseFirstFile(context).writeText("released")
        }
    }

    @Throws(FileNotFoundException::class)
    fun events(context: Context): List<String> = synchronized(fileLock) {
        val file = eventsFile(context)
        if (file.isFile) file.readLines() else emptyList()
    }

    fun recordExpectedWorkId(context: Context, workId: String) {
        synchronized(fileLock) {
            ensureDirectory(context)
            expectedWorkIdFile(context).writeText(workId)
        }
    }

    /**
     * Returns null when the file is missing or holds only whitespace.
     */
    fun expectedWorkId(context: Context): String? = synchronized(fileLock) {
        val file = expectedWorkIdFile(context)
        if (!file.isFile) return@synchronized null
        file.readText().trim().takeIf(String::isNotEmpty)
    }

    fun recordExpectedSystemJobId(context: Context, systemJobId: Int) {
        synchronized(fileLock) {
            ensureDirectory(context)
            expectedSystemJobIdFile(context).writeText(systemJobId.toString())
        }
    }

    fun expectedSystemJobId(context: Context): Int? = synchronized(fileLock) {
        val file = expectedSystemJobIdFile(context)
        if (!file.isFile) return@synchronized null
        // Returns null when the stored text is not an integer.
        file.readText().trim().toIntOrNull()
    }

    /**
     * Unlike reset, this leaves no directory behind.
     */
    fun clear(context: Context) {
        synchronized(fileLock) {
            val directory = directory(context)
            if (directory.exists() && !directory.deleteRecursively()) {
                error("Could not clear the debug outbox work probe")
            }
        }
    }

    /**
     * A missing or unparsable count file counts as 0, so the first call after reset returns 1 and
     * appends START:1.
     */
    fun recordStart(context: Context): Int = synchronized(fileLock) {
        ensureDirectory(context)
        val countFile = runCountFile(context)
        val count = 1 + if (countFile.isFile) {
            countFile.readText().trim().toIntOrNull() ?: 0
        } else {
            0
        }
        countFile.writeText(count.toString())
        appendEvent(context, "START:$count")
        count
    }

    /**
     * Only run 1 can block, and only when reset placed the block marker. The loop takes no lock,
     * so releaseFirstRun can write the release file meanwhile. The loop has no timeout and polls
     * every 25 ms until the release file exists.
     */
    suspend fun awaitReleaseIfNeeded(context: Context, runNumber: Int) {
        if (runNumber != 1 || !blockFirstFile(context).isFile) return
        while (!releaseFirstFile(context).isFile) delay(RELEASE_POLL_MILLIS)
    }

    fun recordSuccess(context: Context, runNumber: Int) = synchronized(fileLock) {
        appendEvent(context, "SUCCESS:$runNumber")
    }

    /**
     * Both callers already hold fileLock, so appends from different runs do not interleave.
     */
    private fun appendEvent(context: Context, event: String) {
        ensureDirectory(context)
        eventsFile(context).appendText("$event\n")
    }

    /**
     * Creates the directory only when it is missing, so repeated calls are harmless.
     */
    private fun ensureDirectory(context: Context) {
        val directory = directory(context)
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("Could not create the debug outbox work probe directory")
        }
    }

    private fun directory(context: Context): File =
        File(context.filesDir, DIRECTORY_NAME)

    private fun eventsFile(context: Context): File = File(directory(context), EVENTS_FILE_NAME)

    private fun runCountFile(context: Context): File =
        File(directory(context), RUN_COUNT_FILE_NAME)

    private fun expectedWorkIdFile(context: Context): File =
        File(directory(context), EXPECTED_WORK_ID_FILE_NAME)

    private fun expectedSystemJobIdFile(context: Context): File =
        File(directory(context), EXPECTED_SYSTEM_JOB_ID_FILE_NAME)

    private fun blockFirstFile(context: Context): File =
        File(directory(context), BLOCK_FIRST_FILE_NAME)

    private fun releaseFirstFile(context: Context): File =
        File(directory(context), RELEASE_FIRST_FILE_NAME)
}
