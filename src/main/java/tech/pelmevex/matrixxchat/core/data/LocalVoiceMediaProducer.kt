/*
 * Suspending contract that prepares voice media and returns staged bytes or a failure.
 */
package tech.pelmevex.matrixxchat.core.data

public interface LocalVoiceMediaProducer {
    public suspend fun prepare(request: LocalVoiceMediaProducerRequest): LocalVoiceMediaProducerResult
}
