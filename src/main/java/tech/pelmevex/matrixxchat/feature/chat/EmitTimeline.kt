/*
 * Forwards one chat's timeline updates into the given collector, pairing each timeline with its
 * chat id.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

private suspend fun ChatViewModel.emitTimeline(
    collector: FlowCollector<Pair<Long, ChatTimelineState>>,
    chatId: Long,
) {
    // emitAll suspends here until the repository flow completes or collection is cancelled.
    collector.emitAll(
        messageRepository.observeTimeline(chatId).map { timeline ->
            chatId to timeline
        },
    )
}
