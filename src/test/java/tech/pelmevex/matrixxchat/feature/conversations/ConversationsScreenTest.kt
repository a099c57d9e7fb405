/*
 * Compose UI tests of the conversation list, run under Robolectric on a fixed 411 by 891 dp
 * screen, with MainActivity started against the server from startProgramHost. launched opens that
 * server and lets a test seed it before the activity starts. It then waits until row 1001 is shown
 * and deviceEnrolled holds, and only then runs the test body; both the activity and the server are
 * closed at the end. The helpers read state straight from semantics nodes: test tags, the Selected
 * flag, StateDescription and custom actions. Each step waits on a condition through settleUntil,
 * never on a fixed delay. Server effects of row actions are checked by reading the chat record
 * back from the server.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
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

/** The conversation list as the program starts it, against the server stand-in's seeded account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationsScreenTest {
    /**
     * An empty rule hosts nothing itself; it reads the UI of the activity that launched starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * beforeStart runs after the server is up but before the activity launches, so data seeded
     * there is present for the refresh on open. The nested use blocks close the activity first and
     * then the server, even when block throws.
     */
    private fun launched(beforeStart: (ChatServerStandIn) -> Unit = {}, block: (ChatServerStandIn) -> Unit) {
        startProgramHost().use { server ->
            beforeStart(server)
            ActivityScenario.launch(MainActivity::class.java).use {
                // No test body runs until row 1001 is shown and deviceEnrolled returns true.
                compose.settleUntil { shown("conversation-row-1001") && deviceEnrolled() }
                block(server)
            }
        }
    }

    /**
     * True when at least one node carries the tag. A missing tag yields an empty list rather than
     * a failure, which awaitGone relies on.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun awaitShown(tag: String) = compose.settleUntil { shown(tag) }
    private fun awaitGone(tag: String) = compose.settleUntil { !shown(tag) }

    /**
     * Reads the Selected flag from the filter chip; a chip without the property counts as not
     * selected.
     */
    private fun filterSelected(filter: String) =
        compose.onNodeWithTag("conversations-filter-$filter").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Selected) == true

    /**
     * The row's accessibility state description, searched for words such as Muted or Selected. A
     * row with none yields an empty string.
     */
    private fun rowState(chatId: Long): String =
        compose.onNodeWithTag("conversation-row-$chatId").fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.StateDescription).orEmpty()

    /** Reveals a row's actions through its accessibility action, as a swipe does. */
    private fun reveal(chatId: Long) {
        // Fails if the row exposes no custom actions.
        val actions = compose.onNodeWithTag("conversation-row-$chatId").fetchSemanticsNode()
            .config[SemanticsActions.CustomActions]
        // Runs the first custom action on the UI thread once idle. Waiting for the pin button
        // afterwards confirms that the actions were revealed.
        compose.runOnIdle { actions.first().action() }
        awaitShown("conversation-pin-$chatId")
    }

    /**
     * Reads a numeric field of the server's record of the chat, and throws if the chat or the
     * field is missing.
     */
    private fun serverLong(server: ChatServerStandIn, chatId: Long, field: String) =
        server.chat(DEBUG_ACCOUNT_ID, chatId)!!.getValue(field).jsonPrimitive.long

    @Test
    fun listFiltersAndSearch() = launched {
        awaitShown("conversation-row-1002")
        awaitShown("conversation-row-1003")

        // Nothing is archived: the archived filter is empty, and going back restores the list.
        compose.onNodeWithTag("conversations-filter-archived").performClick()
        // The empty-state tag appearing shows that the filter changed and found nothing.
        awaitShown("conversations-empty")
        awaitGone("conversation-row-1001")
        compose.onNodeWithTag("conversations-filter-active").performClick()
        awaitShown("conversation-row-1001")
        awaitShown("conversation-row-1002")
        awaitShown("conversation-row-1003")

        // Atlas matches only conversation 1002.
        compose.onNodeWithTag("conversations-search").performTextReplacement("Atlas")
        awaitGone("conversation-row-1001")
        awaitGone("conversation-row-1003")
        awaitShown("conversation-row-1002")

        compose.onNodeWithTag("conversations-search").performTextReplacement("zzzz")
        awaitGone("conversation-row-1002")
        // The search state is read from the single search-state node; its StateDescription must
        // say No results, and its text must echo the query.
        compose.settleUntil {
            compose.onAllNodesWithTag("conversations-search-state").fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrNull(SemanticsProperties.StateDescription) == "No results"
        }
        compose.onNodeWithTag("conversations-search-state").assertTextContains("zzzz", substring = true)
    }

    @Test
    fun rowActionsPinMuteArchiveAndDelete() = launched { server ->
        reveal(1002)
        compose.onNodeWithTag("conversation-pin-1002").performClick()
        // The second argument searches the unmerged tree, so the pinned marker is found even
        // though it sits inside the row's merged node.
        compose.settleUntil { compose.onAllNodesWithTag("conversation-pinned-1002", true).fetchSemanticsNodes().isNotEmpty() }
        // The pin counts as reaching the server once the chat's sort there is positive.
        compose.settleUntil { serverLong(server, 1002, "sort") > 0 }

        reveal(1002)
        compose.onNodeWithTag("conversation-mute-1002").performClick()
        // The mute must show in both places: the server's mute field at 1 and the row's state
        // naming Muted.
        compose.settleUntil { serverLong(server, 1002, "mute") == 1L && "Muted" in rowState(1002) }

        // Archiving moves the row from the active list to the archived filter.
        reveal(1003)
        compose.onNodeWithTag("conversation-archive-1003").performClick()
        awaitGone("conversation-row-1003")
        compose.onNodeWithTag("conversations-filter-archived").performClick()
        awaitShown("conversation-row-1003")
        compose.onNodeWithTag("conversations-filter-active").performClick()

        // Delete asks first; cancelling keeps the row, confirming removes it here and on the server.
        awaitShown("conversation-row-1001")
        reveal(1001)
        compose.onNodeWithTag("conversation-delete-1001").performClick()
        awaitShown("conversations-delete-dialog")
        compose.onNodeWithTag("conversations-delete-cancel").performClick()
        awaitGone("conversations-delete-dialog")
        // Clicked again without a new reveal, so the row's actions must still be open after the
        // cancel.
        compose.onNodeWithTag("conversation-delete-1001").performClick()
        compose.onNodeWithTag("conversations-delete-confirm").performClick()
        awaitGone("conversation-row-1001")
        // The server records the delete as hide_chat_msg_idx becoming 3.
        compose.settleUntil { server.chat(DEBUG_ACCOUNT_ID, 1001)?.getValue("hide_chat_msg_idx")?.jsonPrimitive?.long == 3L }
    }

    @Test
    fun selectTwoClearThenOpen() = launched {
        // A long press enters selection mode. From then on a plain click on a row toggles its
        // selection instead of opening the chat.
        compose.onNodeWithTag("conversation-row-1001").performTouchInput { longClick() }
        awaitShown("conversations-selection-bar")
        compose.onNodeWithTag("conversation-row-1002").performClick()
        compose.settleUntil { "Selected" in rowState(1002) }
        compose.onNodeWithTag("conversation-row-1001").assertIsSelected()
        // The bar counts both rows.
        compose.onNodeWithText("2 selected").assertExists()
        compose.onNodeWithTag("conversations-selection-clear").performClick()
        awaitGone("conversations-selection-bar")
        compose.onNodeWithTag("conversation-row-1001").assertIsNotSelected()

        // Once selection is cleared, a plain click opens the chat again.
        compose.onNodeWithTag("conversation-row-1003").performClick()
        awaitShown("chat-screen")
        compose.onNodeWithTag("chat-title").assertTextContains("Family")
    }

    @Test
    fun refreshOnOpenAndByButtonFetchTheServerListAndFiltersKeepTheirPlace() = launched(beforeStart = { server ->
        server.seedChat(DEBUG_ACCOUNT_ID, 2000L, "Only on the server")
        server.seedMessage(DEBUG_ACCOUNT_ID, 2000L, 10_005L, "Hello before the start")
    }) { server ->
        // The refresh on open ran against the active account: no sign-in notice, the server's chat is in.
        awaitShown("conversation-row-2000")
        compose.onNodeWithTag("conversations-notice").assertDoesNotExist()
        // Twenty chats, 2001 to 2020, each with a message, are added after the start. They can
        // only appear through the refresh button.
        for (chatId in 2001L..2020L) {
            server.seedChat(DEBUG_ACCOUNT_ID, chatId, "Group $chatId")
            server.seedMessage(DEBUG_ACCOUNT_ID, chatId, 10_005L, "Hello from $chatId")
        }
        // The refresh button brings in the conversations the server has gained since.
        compose.onNodeWithTag("conversations-refresh").performClick()
        awaitShown("conversation-row-2001")
        // After scrolling to row 2005, row 1001 is off screen, which gives the active list a
        // position away from its top to keep.
        compose.onNodeWithTag("conversations-list").performScrollToNode(hasTestTag("conversation-row-2005"))
        awaitShown("conversation-row-2005")
        awaitGone("conversation-row-1001")

        // Another filter and back: the active list is where it was left.
        compose.onNodeWithTag("conversations-filter-unread").performClick()
        // Each filter switch is waited on through its Selected flag before the next step.
        compose.settleUntil { filterSelected("unread") }
        compose.onNodeWithTag("conversations-filter-active").performClick()
        compose.settleUntil { filterSelected("active") }
        // Row 2005 shown with row 1001 still gone means the active list came back at its old
        // place, not at the top.
        awaitShown("conversation-row-2005")
        awaitGone("conversation-row-1001")
    }

    @Test
    fun aFilterWhoseParkedRowLeftItOpensAtItsTop() = launched(beforeStart = { server ->
        for (chatId in 2001L..2025L) {
            server.seedChat(DEBUG_ACCOUNT_ID, chatId, "Group $chatId")
            server.seedMessage(DEBUG_ACCOUNT_ID, chatId, 10_005L, "Hello from $chatId")
        }
    }) {
        awaitShown("conversation-row-2001")
        // The active list's place is parked on its 16th row, which is then archived from the unread list.
        compose.onNodeWithTag("conversations-list").performScrollToIndex(15)
        awaitShown("conversation-row-2010")
        compose.onNodeWithTag("conversations-filter-unread").performClick()
        compose.settleUntil { filterSelected("unread") }
        // Row 2010 is also listed under unread, where it is found by scrolling.
        compose.onNodeWithTag("conversations-list").performScrollToNode(hasTestTag("conversation-row-2010"))
        reveal(2010)
        compose.onNodeWithTag("conversation-archive-2010").performClick()
        awaitGone("conversation-row-2010")

        // The row the active list was parked on is now archived, so active must open at its top,
        // where row 2025 is expected.
        compose.onNodeWithTag("conversations-filter-active").performClick()
        compose.settleUntil { filterSelected("active") }
        awaitShown("conversation-row-2025")
    }

    @Test
    fun pullingDownAndHoldingOpensTheArchivedFilter() = launched {
        // The touch starts 10 px below the list's top and drags down in 30 steps of 30 px, 900 px
        // in all, without lifting, so the pull stays held.
        compose.onNodeWithTag("conversations-list").performTouchInput {
            down(topCenter + Offset(0f, 10f))
            repeat(30) { moveBy(Offset(0f, 30f)) }
        }
        // Held past the arm threshold for longer than the minimum hold, then released.
        repeat(6) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Releasing ends the hold. The archived filter must then be selected and, with nothing
        // archived, empty.
        compose.onNodeWithTag("conversations-list").performTouchInput { up() }
        compose.settleUntil { filterSelected("archived") }
        awaitShown("conversations-empty")
    }
}
