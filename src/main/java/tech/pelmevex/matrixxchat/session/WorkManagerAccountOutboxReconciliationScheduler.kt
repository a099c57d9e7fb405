/*
 * Keeps one outbox reconciliation job per account in WorkManager under a unique work name built
 * from the account. enqueue reads the states of existing work under that name and passes them to
 * chooseOutboxUniqueWorkPolicy, then enqueues a request with the chosen policy; cancelAndAwait
 * cancels the same unique work. Both calls hold one Mutex, so two calls on one instance can't
 * interleave a state read with a cancel or enqueue.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.data.OutboxReconciliationWorkScheduler
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountWorkNamespace

internal class WorkManagerAccountOutboxReconciliationScheduler(
    context: Context,
    accountId: AccountId,
    private val workerClass: Class<out ListenableWorker> = OutboxReconciliationWorker::class.java,
) : OutboxReconciliationWorkScheduler{
    private val workManager = WorkManager.getInstance(context.applicationContext)
    private val accountTag = AccountWorkNamespace.tag(accountId)
    private val operationMutex = Mutex()
    /**
     * Pairs the account with WORK_OPERATION, so each account gets its own unique-work slot for
     * this job.
     */
    internal val uniqueWorkName = AccountWorkNamespace.uniqueWorkName(accountId, WORK_OPERATION)

    override suspend fun enqueue() {
        operationMutex.withLock {
        withContext(Dispatchers.IO) {
            // The blocking get runs on the IO dispatcher and waits at most 15 seconds; a timeout
            // throws out of enqueue.
            val existingStates = workManager.getWorkInfosForUniqueWork(uniqueWorkName)
                .get(WORK_OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map(WorkInfo::state)
            // A null policy means nothing has to be enqueued for the current states.
            val policy = chooseOutboxUniqueWorkPolicy(existingStates) ?: return@withContext
            // The job waits for a connected network and backs off exponentially from 10 seconds.
            // It carries the account tag, so tag-based cancellation of the account reaches it.
            val request = OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder().putString("account_tag", accountTag).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, MINIMUM_BACKOFF_SECONDS, TimeUnit.SECONDS)
                .addTag(accountTag)
                .addTag(WORK_TYPE_TAG)
                .build()
            // Waiting for the result keeps the mutex held until WorkManager has recorded the
            // request, so the next call reads its state.
            workManager.enqueueUniqueWork(uniqueWorkName, policy, request)
                .result
                .get(WORK_OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        }
    }

    override suspend fun cancelAndAwait() {
        operationMutex.withLock {
        withContext(Dispatchers.IO) {
            workManager.cancelUniqueWork(uniqueWorkName).result.get(WORK_OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        }
    }

    private companion object {
        const val WORK_OPERATION = "outbox-status-reconcile"
        const val WORK_TYPE_TAG = "matrix-x-chat:work:$WORK_OPERATION"
        const val WORK_OPERATION_TIMEOUT_SECONDS = 15L
        const val MINIMUM_BACKOFF_SECONDS = 10L
    }
}
