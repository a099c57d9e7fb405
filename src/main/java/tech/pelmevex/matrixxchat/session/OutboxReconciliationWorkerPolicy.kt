@file:JvmName("OutboxReconciliationWorkerKt")

package tech.pelmevex.matrixxchat.session

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo

/**
 * WorkManager unique-work policy chooser.
 *
 * Returns null while a request is enqueued or blocked, [ExistingWorkPolicy.APPEND_OR_REPLACE] while one
 * is running, and [ExistingWorkPolicy.REPLACE] otherwise.
 */
internal fun chooseOutboxUniqueWorkPolicy(
    states: Collection<WorkInfo.State>,
): ExistingWorkPolicy? {
    // A pending request will run anyway, so null means nothing new needs to be enqueued.
    if (states.any { it == WorkInfo.State.ENQUEUED || it == WorkInfo.State.BLOCKED }) return null
    return if (states.any { it == WorkInfo.State.RUNNING }) {
        // Appending queues a run after the current one, which may have missed newer outbox
        // entries.
        ExistingWorkPolicy.APPEND_OR_REPLACE
    } else {
        ExistingWorkPolicy.REPLACE
    }
}
