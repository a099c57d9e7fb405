/*
 * Exposes the coroutine library's standard Default and IO dispatchers through DispatcherProvider.
 */
package tech.pelmevex.matrixxchat.core.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatchers : DispatcherProvider {
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val io: CoroutineDispatcher = Dispatchers.IO
}
