/*
 * Function object that suspends for the given milliseconds through the kotlinx coroutine delay.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.delay

internal class CoroutineDelay : suspend (Long) -> Unit {
    override suspend fun invoke(delayMs: Long) {
        delay(delayMs)
    }
}
