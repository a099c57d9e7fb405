/*
 * Declares the two coroutine dispatchers, default and io, that implementations supply.
 */
package tech.pelmevex.matrixxchat.core.common

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
