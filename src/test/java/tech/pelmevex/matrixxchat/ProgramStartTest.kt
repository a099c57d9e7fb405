/*
 * Robolectric tests that start MainActivity against the ChatServerStandIn returned by
 * startProgramHost, and check where the program lands: the seeded conversation list on a plain
 * start, the chat for a valid deep link, a rejection screen for bad links, and the handling of a
 * notification quick reply. Each test gets a fresh server in startHost and closes it in stopHost.
 * Tests launch the activity through launch and then wait on waitForTag, which idles the main
 * looper on every check before it reads the Compose tree.
 */
package tech.pelmevex.matrixxchat

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.app.RemoteInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_ACCOUNT_ID
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountRouteReference
import tech.pelmevex.matrixxchat.stubs.ChatServerStandIn
import tech.pelmevex.matrixxchat.system.NotificationQuickReplyReceiver

@RunWith(RobolectricTestRunner::class)
class ProgramStartTest {
    /**
     * An empty rule hosts no content of its own; it reads the UI of whatever activity the test
     * launches through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ChatServerStandIn
    /**
     * A getter, so each read asks ApplicationProvider again instead of keeping one Application
     * from construction.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Built from DEBUG_ACCOUNT_ID, the account that the deep links and the quick-reply extras must
     * name; it goes into URIs through string interpolation.
     */
    private val accountRef = AccountRouteReference.from(AccountId.parse(DEBUG_ACCOUNT_ID))

    @Before
    fun startHost() {
        server = startProgramHost()
    }

    @After
    fun stopHost() = server.close()

    /**
     * Gives up after 30 seconds. Idling the Robolectric main looper inside the condition runs the
     * messages posted to it between checks, so UI updates land before the tags are read.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * With no uri the intent carries neither action nor data, which makes a plain start. With a
     * uri the given action is set as well, so a caller can pair a valid link with an action other
     * than VIEW.
     */
    private fun launch(uri: String? = null, action: String = Intent.ACTION_VIEW): ActivityScenario<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
        if (uri != null) intent.setAction(action).setData(Uri.parse(uri))
        return ActivityScenario.launch(intent)
    }

    @Test
    fun startLandsOnTheListWithTheSeededConversations() {
        launch().use {
            // Rows are tagged by conversation id. Row 1003 is reached by scrolling the list rather
            // than waited for, because it need not be on screen.
            waitForTag("conversation-row-1001")
            waitForTag("conversation-row-1002")
            compose.onNodeWithTag("conversations-list").performScrollToNode(hasTestTag("conversation-row-1003"))
        }
    }

    @Test
    fun deepLinkOpensTheChatAboveTheListAndBackReturns() {
        // The link names both the conversation and the account reference. Finding the title
        // Project Atlas shows that conversation 1002 opened.
        launch("matrixx://chat/1002?account_ref=$accountRef").use { scenario ->
            waitForTag("chat-screen")
            compose.onAllNodesWithText("Project Atlas").fetchSemanticsNodes().isNotEmpty().let(::check)
            // Back from a chat opened by a deep link must reveal the list underneath it, not leave
            // the program.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForTag("conversation-row-1001")
            // Recreating the activity, as rotation does, keeps the user on the list they went back to.
            scenario.recreate()
            waitForTag("conversation-row-1001")
            compose.onNodeWithTag("chat-screen").assertDoesNotExist()
        }
    }

    @Test
    fun badDeepLinksShowTheRejectionAndCloseReturnsToTheList() {
        // A reference in the same form as accountRef that does not name the debug account.
        val foreignRef = "mxar_" + "A".repeat(32)
        // Three links are rejected: an unknown conversation id under the right account, a known
        // conversation under a foreign account, and a valid link sent as ACTION_SEND. Each must
        // show the rejection screen, and dismissing it must land on the list.
        listOf(
            "matrixx://chat/999999?account_ref=$accountRef" to Intent.ACTION_VIEW,
            "matrixx://chat/1001?account_ref=$foreignRef" to Intent.ACTION_VIEW,
            "matrixx://chat/1001?account_ref=$accountRef" to Intent.ACTION_SEND,
        ).forEach { (uri, action) ->
            launch(uri, action).use {
                waitForTag("startup-route-rejected")
                compose.onNodeWithTag("startup-route-dismiss").performClick()
                waitForTag("conversation-row-1001")
            }
        }
    }

    @Test
    fun quickReplyQueuesTheReplyOnceAndCancelsTheNotification() {
        launch().use {
            waitForTag("conversation-row-1001")
            val notifications = context.getSystemService(NotificationManager::class.java)!!
            // The channel is created first, so the notification built on channel messages has a
            // channel to post to.
            notifications.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT))
            // Id 42 matches the EXTRA_NOTIFICATION_ID that quickReply puts in both broadcasts, so
            // the handled reply can be seen cancelling it.
            notifications.notify(42, Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.sym_def_app_icon).build())

            // Without its cmid the broadcast is dropped.
            context.sendBroadcast(quickReply("Dropped reply", withCmid = false))
            context.sendBroadcast(quickReply("Quick hello", withCmid = true))
            // An empty notification list is the sign that the reply carrying a cmid was handled.
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(notifications).allNotifications.isEmpty()
            }
            compose.onNodeWithTag("conversation-row-1001").performClick()
            waitForTag("chat-screen")
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Quick hello").fetchSemanticsNodes().isNotEmpty() }
            // Exactly one bubble means the reply was queued once. Finding no Dropped reply means
            // the broadcast without a cmid queued nothing.
            assertEquals(1, compose.onAllNodesWithText("Quick hello").fetchSemanticsNodes().size)
            assertEquals(0, compose.onAllNodesWithText("Dropped reply").fetchSemanticsNodes().size)
        }
    }

    /**
     * Builds the broadcast that a notification's reply action would deliver: the routing extras,
     * plus the typed text placed in the RemoteInput results under REMOTE_INPUT_REPLY_KEY.
     */
    private fun quickReply(text: String, withCmid: Boolean): Intent {
        // The letters of the text form the id, e.g. Quick hello gives Quickhello. This gives the
        // two replies distinct notification, operation, local and cmid values.
        val id = text.filter(Char::isLetter)
        // setPackage makes the broadcast explicit to this app's own package.
        val intent = Intent(NotificationQuickReplyReceiver.ACTION_QUICK_REPLY).setPackage(context.packageName)
            .putExtra(NotificationQuickReplyReceiver.EXTRA_ACCOUNT_REF, accountRef)
            .putExtra(NotificationQuickReplyReceiver.EXTRA_CONVERSATION_ID, 1001L)
            .putExtra(NotificationQuickReplyReceiver.EXTRA_NOTIFICATION_MESSAGE_ID, "notification-$id")
            .putExtra(NotificationQuickReplyReceiver.EXTRA_OPERATION_ID, "operation-$id")
            .putExtra(NotificationQuickReplyReceiver.EXTRA_MESSAGE_LOCAL_ID, "local-$id")
            .putExtra(NotificationQuickReplyReceiver.EXTRA_CREATED_AT_MILLIS, System.currentTimeMillis())
            .putExtra(NotificationQuickReplyReceiver.EXTRA_NOTIFICATION_ID, 42)
        if (withCmid) intent.putExtra(NotificationQuickReplyReceiver.EXTRA_CMID, "cmid-$id")
        val results = Bundle().apply { putCharSequence(NotificationQuickReplyReceiver.REMOTE_INPUT_REPLY_KEY, text) }
        // addResultsToIntent stores the bundle where RemoteInput.getResultsFromIntent reads it,
        // the same place the system uses when a user types a reply.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationQuickReplyReceiver.REMOTE_INPUT_REPLY_KEY).build()), intent, results)
        return intent
    }
}
