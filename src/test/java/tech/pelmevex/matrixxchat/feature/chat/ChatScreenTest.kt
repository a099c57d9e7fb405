package tech.pelmevex.matrixxchat.feature.chat

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.pelmevex.matrixxchat.MainActivity
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_ACCOUNT_ID
import tech.pelmevex.matrixxchat.deviceEnrolled
import tech.pelmevex.matrixxchat.settleUntil
import tech.pelmevex.matrixxchat.startProgramHost
import tech.pelmevex.matrixxchat.stubs.ChatServerStandIn

/** The chat screen through the program's start, on the seeded debug conversations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario after
     * the server is prepared.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * With unmerged set, the search covers the unmerged semantics tree. Message texts are looked
     * up that way because a row may merge its children's text into itself.
     */
    private fun exists(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty()

    private fun tagged(tag: String) = exists(hasTestTag(tag))

    /**
     * Opens chat 1001, whose newest seeded message is the given text.
     */
    private fun openMiaChen(body: () -> Unit) = openChat(1001, "Great, see you there!") { body() }

    /** Starts the program, opens chat [chatId] from the list and waits for [lastText] to show. */
    private fun openChat(chatId: Long, lastText: String, prepare: (ChatServerStandIn) -> Unit = {}, body: (ActivityScenario<MainActivity>) -> Unit) {
        // The nested use blocks close the activity first and then the server it talks to.
        startProgramHost().use { server ->
            prepare(server)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.settleUntil { tagged("conversation-row-$chatId") && deviceEnrolled() }
                compose.onNodeWithTag("conversation-row-$chatId").performClick()
                compose.settleUntil { tagged("chat-screen") && exists(hasText(lastText), true) }
                body(scenario)
            }
        }
    }

    private fun customAction(tag: String, label: String) {
        // single fails the test unless exactly one custom action carries this label.
        val action = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsActions.CustomActions].single { it.label == label }
        // Invoked on the UI thread because the action changes Compose state.
        compose.runOnUiThread { action.action() }
    }

    private fun hasCustomAction(label: String) = SemanticsMatcher("has action $label") { node ->
        node.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == label } == true
    }

    /** Tag of the message row whose text is [text]. */
    private fun messageTag(text: String): String {
        // Finds the one text node for the message and swaps the tag prefix: a text tagged
        // message-text-X gives the row tag message-X. single fails if the same text appears in
        // more than one message.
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
        // The delivery-state node uses the same id with the prefix message-state-.
        val sentState = compose.onNodeWithTag("message-state-" + sent.removePrefix("message-"), true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // Both queued and sending are accepted, since the send may already have started when the
        // state is read.
        assertTrue(sentState, sentState.endsWith("queued") || sentState.endsWith("sending"))
        assertTrue(compose.onNodeWithTag("composer-input").fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text.isEmpty())

        // Cancel the pending send through the selection bar, then undo it within the window.
        compose.onNodeWithTag(sent).performTouchInput { longClick() }
        compose.settleUntil { tagged("chat-selection-bar") }
        compose.onNodeWithTag("selection-cancel-send").performClick()
        compose.settleUntil { tagged("undo-bar") }
        compose.onNodeWithTag("undo-button").performClick()
        // The confirmation appears first, and then the undo bar goes away.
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
        // The count node must mention 2 after the tap on the second message.
        compose.settleUntil { exists(hasTestTag("selection-count") and hasText("2", substring = true)) }
        compose.onNodeWithTag("selection-clear").performClick()
        compose.settleUntil { !tagged("chat-selection-bar") && tagged("chat-title") }
    }

    @Test
    fun replyAndEditFromHistoryLoadedMessages() = openMiaChen {
        // Replies need the server's message id, which the history page opening the chat brings.
        val incoming = messageTag("Great, see you there!")
        // Polls until the action is offered and only then invokes it.
        compose.settleUntil { exists(hasTestTag(incoming) and hasCustomAction("Reply to message")) }
        customAction(incoming, "Reply to message")
        compose.settleUntil { exists(hasText("Replying to: Great, see you there!"), true) }
        compose.onNodeWithTag("composer-context-dismiss").performClick()
        compose.settleUntil { !tagged("composer-context") }

        val own = messageTag("Yes, 7 pm at the usual place.")
        compose.settleUntil { exists(hasTestTag(own) and hasCustomAction("Edit message")) }
        customAction(own, "Edit message")
        compose.settleUntil { exists(hasText("Editing: Yes, 7 pm at the usual place."), true) }
    }

    @Test
    fun loadOlderFetchesTheEarlierPage() = openChat(
        chatId = 1003,
        lastText = "Family note 55",
        prepare = { server -> (1..55).forEach { server.seedMessage(DEBUG_ACCOUNT_ID, 1003, 10_004L, "Family note $it") } },
    ) {
        // Opening reads the latest 50 of 56 messages; notes 1 to 5 stay on the server.
        assertTrue(!exists(hasText("Family note 1"), true))
        // The load-older row heads the timeline once the window knows there is more.
        compose.settleUntil {
            // Scrolling to the top on every retry keeps the head of the timeline composed, so the
            // matcher can see the load-older row once it appears.
            compose.onNodeWithTag("chat-timeline").performScrollToIndex(0)
            exists(hasTestTag("load-older") and isEnabled())
        }
        // The click fetches the earlier page that holds notes 1 to 5.
        compose.onNodeWithTag("load-older").performClick()
        compose.settleUntil {
            compose.onNodeWithTag("chat-timeline").performScrollToIndex(0)
            exists(hasText("Family note 1"), true)
        }
    }

    @Test
    fun mediaViewerPagesToTheEndAndTheGridOpensAnItem() = openChat(
        chatId = 1002,
        lastText = "Clip",
        prepare = { server ->
            listOf(2 to "Beach", 2 to "Sunset", 4 to "Clip").forEach { (typ, caption) ->
                val content = "{\"url\":\"https://media.invalid/$caption\",\"caption\":\"$caption\"}"
                // Seeds three media messages in chat 1002, two with typ 2 and one with typ 4, each
                // with a url and a caption. Clip is seeded last, so it is the last text openChat
                // waits for.
                server.seedMessage(DEBUG_ACCOUNT_ID, 1002, 10_003L, content, typ = typ)
            }
        },
    ) { scenario ->
        fun shows(tag: String, text: String) = compose.settleUntil { exists(hasTestTag(tag) and hasText(text, substring = true)) }
        val beach = messageTag("Beach")
        compose.onNodeWithTag(beach).performClick()
        // Opening Beach, the first seeded item, puts the viewer at 1 of 3.
        shows("media-page-state", "1 of 3")
        repeat(2) { compose.onNodeWithTag("media-next").performClick() }
        shows("media-page-state", "3 of 3")
        // Pressing next past the last item shows a notice instead of moving.
        compose.onNodeWithTag("media-next").performClick()
        compose.settleUntil { exists(hasText("No more media to show.") and hasAnyAncestor(hasTestTag("chat-notice"))) }

        // The grid changes its columns, opens an item in the viewer, and Back leaves grid then viewer.
        compose.onNodeWithTag("media-open-grid").performClick()
        compose.settleUntil { tagged("media-grid") }
        // Keeps the current column label so the wait below can tell that zooming changed it.
        val columns = compose.onNodeWithTag("media-grid-state").fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        compose.onNodeWithTag("media-grid-zoom-in").performClick()
        compose.settleUntil { !exists(hasTestTag("media-grid-state") and hasText(columns)) }
        // Grid items are tagged with the same message id the row tag carries.
        compose.onNodeWithTag("media-grid-item-message:${beach.removePrefix("message-")}").performClick()
        shows("media-page-state", "1 of 3")
        compose.onNodeWithTag("media-open-grid").performClick()
        compose.settleUntil { tagged("media-grid") }
        // The first Back closes only the grid, and the second closes the viewer.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { !tagged("media-grid") && tagged("media-viewer") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { !tagged("media-viewer") && tagged("chat-screen") }
    }

    @Test
    fun recordingIsCancelledThenSentAsVoiceMessage() = openMiaChen {
        // Recording needs RECORD_AUDIO, which is granted here through the Robolectric shadow.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithTag("composer-record").performClick()
        compose.settleUntil { tagged("recording-bar") }
        compose.onNodeWithTag("recording-cancel").performClick()
        compose.settleUntil { !tagged("recording-bar") }

        compose.onNodeWithTag("composer-record").performClick()
        compose.settleUntil { tagged("recording-bar") }
        compose.onNodeWithTag("recording-send").performClick()
        // A sent recording shows as Voice message inside a message row.
        compose.settleUntil { !tagged("recording-bar") && exists(hasText("Voice message") and hasAnyAncestor(tagPrefix("message-")), true) }
    }

    @Test
    fun selectionCopiesAndForwards() = openMiaChen {
        val message = messageTag("Are we still on for Friday?")
        compose.onNodeWithTag(message).performTouchInput { longClick() }
        compose.settleUntil { tagged("chat-selection-bar") }
        compose.onNodeWithTag("selection-copy").performClick()
        compose.settleUntil { !tagged("chat-selection-bar") }
        // Copy puts the exact message text on the system clipboard.
        val clipboard = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text == "Are we still on for Friday?")

        // Forward opens the sheet with the other conversations; sending is refused with a notice.
        compose.onNodeWithTag(message).performTouchInput { longClick() }
        compose.settleUntil { tagged("chat-selection-bar") }
        compose.onNodeWithTag("selection-forward").performClick()
        // Chat 1002 is offered as a destination when forwarding from chat 1001.
        compose.settleUntil { tagged("forward-sheet") && tagged("forward-destination-1002") }
        compose.onNodeWithTag("forward-destination-1002").performClick()
        compose.onNodeWithTag("forward-send").performClick()
        compose.settleUntil { tagged("chat-notice") }
        // The notice is drawn after the sheet, so above it.
        val layers = compose.onNodeWithTag("chat-screen").fetchSemanticsNode().children.map { it.config.getOrNull(SemanticsProperties.TestTag) }
        assertTrue(layers.toString(), layers.indexOf("chat-notice") > layers.indexOf("forward-sheet"))
        compose.onNodeWithTag("forward-dismiss").performClick()
        compose.settleUntil { !tagged("forward-sheet") }
    }

    @Test
    fun emojiAndAttachmentPanels() = openMiaChen {
        compose.onNodeWithTag("composer-emoji").performClick()
        compose.settleUntil { tagged("emoji-panel") }
        // Emoji keys are tagged with the emoji itself.
        compose.onNodeWithTag("emoji-👍").performClick()
        compose.settleUntil { compose.onNodeWithTag("composer-input").fetchSemanticsNode().config[SemanticsProperties.EditableText].text == "👍" }
        // The attachment panel replaces the emoji panel; pressing its toggle again hides it.
        compose.onNodeWithTag("composer-attachments").performClick()
        compose.settleUntil { tagged("attachment-panel") && !tagged("emoji-panel") }
        compose.onNodeWithTag("composer-attachments").performClick()
        compose.settleUntil { !tagged("attachment-panel") }
    }
}
