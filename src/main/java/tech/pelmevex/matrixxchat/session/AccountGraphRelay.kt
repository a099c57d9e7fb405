package tech.pelmevex.matrixxchat.session

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

// Forwards the factory's flow into this channel and closes the channel when collection ends.
private suspend inline fun <T> ProducerScope<T>.relay(
    crossinline factory: () -> Flow<T>,
) {
    // Normal completion and cancellation close the channel cleanly; any other failure closes it
    // with that error so the consumer sees it.
    try {
        factory().collect { value ->
            send(value)
        }
        channel.close()
    } catch (error: CancellationException) {
        channel.close()
    } catch (error: Throwable) {
        channel.close(error)
    }
}
