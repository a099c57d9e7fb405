/*
 * Shuts down an executor and blocks until its tasks finish. It skips the shared common pool and
 * executors that have already terminated. An interrupt during the wait escalates to shutdownNow
 * and is set again on the thread once termination completes.
 */
package tech.pelmevex.matrixxchat.session

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal fun ExecutorService.shutdownAndAwait() {
    if (this === ForkJoinPool.commonPool()) return
    var terminated = isTerminated
    if (terminated) return

    shutdown()
    var interrupted = false
    while (!terminated) {
        try {
            terminated = awaitTermination(1, TimeUnit.DAYS)
        } catch (e: InterruptedException) {
            // First interrupt forces shutdown; the interrupt flag is restored once terminated.
            if (!interrupted) {
                shutdownNow()
                interrupted = true
            }
        }
    }
    if (interrupted) {
        Thread.currentThread().interrupt()
    }
}
