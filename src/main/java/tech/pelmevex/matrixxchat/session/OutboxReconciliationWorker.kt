/*
 * Runs one outbox pass for the currently active account graph when that graph's account tag
 * matches the tag in the input data, and otherwise finishes it as stale work. The pass summary
 * decides between success and retry, and an exception leads to a retry only while the same graph
 * is still current.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException
import tech.pelmevex.matrixxchat.core.session.AccountWorkNamespace

/** Worker tied to the account graph named by its input tag. */
internal class OutboxReconciliationWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        // A request without a tag is malformed, so it fails rather than retrying.
        val expectedAccountTag = inputData.getString(INPUT_ACCOUNT_TAG) ?: return Result.failure()
        val manager = EntryPointAccessors
            .fromApplication(applicationContext, OutboxReconciliationWorkerEntryPoint::class.java)
            .accountSessionManager()
        val graph = manager.currentResource() ?: return Result.success()
        if (AccountWorkNamespace.tag(graph.accountId) != expectedAccountTag) return Result.success()

        return try {
            val summary = graph.runOutboxOnce()
            if (summary.workerRetryRecommended) Result.retry() else Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation stops the worker instead of being turned into a retry.
            throw cancelled
        } catch (_: Exception) {
            // Retry only while this worker's graph is still current; otherwise the work is stale.
            if (manager.currentResource() == graph) Result.retry() else Result.success()
        }
    }

    companion object {
        const val INPUT_ACCOUNT_TAG = "account_tag"
    }
}
