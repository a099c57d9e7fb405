/*
 * Cancels all WorkManager work carrying an account's namespace tag, including the outbox
 * reconciliation job, which is tagged the same way. It suspends until WorkManager reports that the
 * cancellation is done, or fails after 15 seconds.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller
import tech.pelmevex.matrixxchat.core.session.AccountWorkNamespace

class WorkManagerAccountWorkCanceller @Inject constructor(@ApplicationContext context: Context) : AccountWorkCanceller {
    private val workManager = WorkManager.getInstance(context)

    override suspend fun cancelAndAwait(accountId: AccountId) {
        withContext(Dispatchers.IO) {
            // The blocking wait runs on the IO dispatcher, so the caller's thread stays free.
            workManager.cancelAllWorkByTag(AccountWorkNamespace.tag(accountId))
                .result
                .get(WORK_CANCELLATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
    }

    private companion object {
        const val WORK_CANCELLATION_TIMEOUT_SECONDS = 15L
    }
}
