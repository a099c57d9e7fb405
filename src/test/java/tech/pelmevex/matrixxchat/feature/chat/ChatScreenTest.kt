package tech.pelmevex.matrixxchat.feature.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelmevex.matrixxchat.MainActivity
import tech.pelmevex.matrixxchat.startProgramHost

/** The chat screen through the program's start, on the seeded debug conversations. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ComposeTestRule.settleUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; screen:\n" + onRoot().printToString(Int.MAX_VALUE) }
            mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
        waitForIdle()
    }

    private fun exists(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty()

    private fun tagged(tag: String) = exists(hasTestTag(tag))

    private fun openMiaChen(body: () -> Unit) {
        startProgramHost().use {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.settleUntil { tagged("conversation-row-1001") }
                compose.onNodeWithTag("conversation-row-1001").performClick()
                compose.settleUntil { tagged("chat-screen") && exists(hasText("Great, see you there!"), true) }
                body()
            }
        }
    }

    /** Tag of the message row whose text is [text]. */
    private fun messageTag(text: String): String {
        val node = compose.onAllNodes(hasText(text) and tagPrefix("message-text-"), true).fetchSemanticsNodes().single()
        return "message-" + node.config[SemanticsProperties.TestTag].removePrefix("message-text-")
    }

    private fun tagPrefix(prefix: String) = SemanticsMatcher("tag starts with $prefix") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    @Test
    fun seededChatShowsMessagesAndSendsCancelsAndUndoesText() = openMiaChen {
        compose.onNodeWithTag("chat-title").assertTextContains("Mia Chen")
        for (text in listOf("Are we still on for Friday?", "Yes, 7 pm at the usual place.", "Great, see you there!")) {
            assertTrue(text, exists(hasText(text) and tagPrefix("message-text-"), true))
        }

        // A blank draft offers no send button, only the record button: nothing is sent.
        compose.onNodeWithTag("composer-input").performTextInput("   ")
        compose.settleUntil { tagged("composer-record") }
        assertTrue(!tagged("composer-send"))
        compose.onNodeWithTag("composer-input").performTextClearance()

        // A typed text is sent: it shows as pending and the draft clears.
        compose.onNodeWithTag("composer-input").performTextInput("See you at seven")
        compose.settleUntil { tagged("composer-send") }
        compose.onNodeWithTag("composer-send").performClick()
        compose.settleUntil { exists(hasText("See you at seven") and tagPrefix("message-text-"), true) }
        val sent = messageTag("See you at seven")
        val sentState = compose.onNodeWithTag("message-state-" + sent.removePrefix("message-"), true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(sentState, sentState.endsWith("queued") || sentState.endsWith("sending"))
        assertTrue(compose.onNodeWithTag("composer-input").fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text.isEmpty())

        // Cancel the pending send through the selection bar, then undo it within the window.
        compose.onNodeWithTag(sent).performTouchInput { longClick() }
        compose.settleUntil { tagged("chat-selection-bar") }
        compose.onNodeWithTag("selection-cancel-send").performClick()
        compose.settleUntil { tagged("undo-bar") }
        compose.onNodeWithTag("undo-button").performClick()
        compose.settleUntil { exists(hasText("Action undone")) }
        compose.settleUntil { !tagged("undo-bar") }
    }

    @Test
    fun twoMessagesSelectedAndCleared() = openMiaChen {
        val first = messageTag("Are we still on for Friday?")
        val second = messageTag("Yes, 7 pm at the usual place.")
        compose.onNodeWithTag(first).performTouchInput { longClick() }
        compose.settleUntil { tagged("chat-selection-bar") }
        compose.onNodeWithTag(second).performClick()
        compose.settleUntil { exists(hasTestTag("selection-count") and hasText("2", substring = true)) }
        compose.onNodeWithTag("selection-clear").performClick()
        compose.settleUntil { !tagged("chat-selection-bar") && tagged("chat-title") }
    }
}
