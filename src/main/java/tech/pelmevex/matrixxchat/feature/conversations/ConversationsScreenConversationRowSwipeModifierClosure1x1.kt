/*
 * Turns horizontal drags on a conversation row into a swipe-to-reveal offset held in shared
 * Compose state. Each drag step adds to the travel toward the start edge, and
 * ConversationSwipePolicy.evaluate maps that travel to a shown offset and a reveal-ready flag.
 * Releasing reports the chat id or null through onRevealAction and snaps to 88 dp or 0. Cancelling
 * restores the state the row had before the drag.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import tech.pelmevex.matrixxchat.core.model.Conversation

/**
 * actionRevealed is fixed when the handler is built, so it sets both where each drag starts and
 * the state that a cancel returns to.
 */
internal class ConversationsScreenConversationRowSwipeModifierClosure1x1(
    private val actionRevealed: Boolean,
    private val onRevealAction: (Long?) -> Unit,
    private val revealReady: MutableState<Boolean>,
    private val conversation: Conversation,
    private val dragOffsetDp: MutableFloatState,
    private val layoutDirection: LayoutDirection,
    private val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Travel toward the row's start edge, in dp; a revealed action starts fully open at 88 dp.
        var endToStartTravelDp = if (actionRevealed) 88f else 0f
        detectHorizontalDragGestures(
            onDragStart = {
                endToStartTravelDp = if (actionRevealed) {
                    88f
                } else {
                    // An unrevealed row reports null before it starts tracking travel from zero.
                    onRevealAction(null)
                    0f
                }
                revealReady.value = actionRevealed
            },
            onDragEnd = {
                onRevealAction(if (revealReady.value) conversation.chatId else null)
                dragOffsetDp.floatValue = if (revealReady.value) 88f else 0f
            },
            onDragCancel = {
                dragOffsetDp.floatValue = if (actionRevealed) 88f else 0f
                revealReady.value = actionRevealed
            },
        ) { change, dragAmount ->
            val logicalDeltaPx = if (layoutDirection == LayoutDirection.Ltr) -dragAmount else dragAmount
            // Example: in a left-to-right layout, a 30 px leftward drag at density 2 adds 15 dp.
            // The floor at 0 keeps an over-drag toward the end edge from building up negative
            // travel.
            endToStartTravelDp = (endToStartTravelDp +
                logicalDeltaPx / this@ConversationsScreenConversationRowSwipeModifierClosure1x1.density.density)
                .coerceAtLeast(0f)
            val evaluation = ConversationSwipePolicy.evaluate(endToStartTravelDp)
            dragOffsetDp.floatValue = evaluation.offsetDp
            revealReady.value = evaluation.revealReady
            // The change is consumed only while the row is visibly offset, so other handlers still
            // get it otherwise.
            if (evaluation.offsetDp > 0f) change.consume()
        }
    }
}
