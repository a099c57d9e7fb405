package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Debug worker that records its start, waits for release if needed, then records its success.
 */
class OutboxWorkProbeWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        val runNumber = DebugOutboxWorkProbe.recordStart(applicationContext)
        // Between the two records this may suspend, so tests can observe a run that has started
        // but not finished.
        DebugOutboxWorkProbe.awaitReleaseIfNeeded(applicationContext, runNumber)
        DebugOutboxWorkProbe.recordSuccess(applicationContext, runNumber)
        return Result.success()
    }
}
