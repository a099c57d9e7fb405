package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the block directly in the caller's coroutine, with no new scope or dispatcher.
 */
private suspend inline fun <R> CoroutineScope.runOperation(
    crossinline block: suspend () -> R,
): R = block()
