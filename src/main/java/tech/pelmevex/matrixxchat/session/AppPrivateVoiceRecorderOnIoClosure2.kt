/*
 * Adapts a parameterless suspend block into a function that takes a CoroutineScope and ignores it.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.CoroutineScope

internal class AppPrivateVoiceRecorderOnIoClosure2<T>(
    private val block: suspend () -> T,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T = block()
}
