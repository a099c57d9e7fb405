/*
 * Forwards each voice recorder event collected from a flow to the view model's
 * handleVoiceRecorderEvent, in the order the flow emits them.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent

internal class ChatViewModelClosure1x1(
    private val viewModel: ChatViewModel
) : FlowCollector<VoiceRecorderEvent> {
    override suspend fun emit(value: VoiceRecorderEvent) {
        viewModel.handleVoiceRecorderEvent(value)
    }
}
