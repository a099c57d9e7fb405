/*
 * Computes the next feedback presentation ID from the last stored one and the current time.
 */
@file:JvmName("PersistentFeedbackPresentationIdAllocatorKt")

package tech.pelmevex.matrixxchat.system

// Strictly increasing, and never behind the wall clock.
internal fun nextFeedbackPresentationId(
    previous: Long,
    wallClockMillis: Long,
): Long {
    require(previous >= 0L) { "Previous feedback presentation identity must not be negative" }
    check(previous < Long.MAX_VALUE) { "Feedback presentation identity space is exhausted" }
    // Example: previous 1000 with clock 900 gives 1001; with clock 5000 it gives 5000; a clock at
    // or below zero still yields at least previous + 1.
    return maxOf(previous + 1L, wallClockMillis.coerceAtLeast(1L))
}
