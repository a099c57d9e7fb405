/*
 * Groups running coroutine jobs by owner, so that all of an owner's requests can be counted or
 * cancelled together. track adds a job and removes it again when the job completes or when the
 * returned handle is closed.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import tech.pelmevex.matrixxchat.core.model.RequestOwner

class RequestRegistry {
    /**
     * The per-owner sets are concurrent key sets, so jobs can be added and removed from several
     * threads at once.
     */
    private val jobs = ConcurrentHashMap<RequestOwner, MutableSet<Job>>()

    fun track(owner: RequestOwner, job: Job): Closeable {
        // computeIfAbsent creates the set atomically, so two track calls for a new owner share the
        // same set.
        val ownedJobs = jobs.computeIfAbsent(owner) {
            ConcurrentHashMap.newKeySet()
        }
        ownedJobs += job
        // If the job has already completed, this handler runs at once and removes the job right
        // after it was added.
        job.invokeOnCompletion {
            ownedJobs -= job
        }
        // Closing the handle only stops tracking the job; it does not cancel it.
        return Closeable {
            ownedJobs -= job
        }
    }

    fun cancel(owner: RequestOwner) {
        // The set is copied before cancelling, so completion handlers that remove jobs do not
        // disturb the loop; an unknown owner cancels nothing.
        val ownedJobs = jobs.remove(owner).orEmpty().toList()
        ownedJobs.forEach { it.cancel() }
    }

    /**
     * Only jobs that are still active are counted; an unknown owner gives 0.
     */
    fun activeCount(owner: RequestOwner): Int =
        jobs[owner].orEmpty().count { it.isActive }
}
