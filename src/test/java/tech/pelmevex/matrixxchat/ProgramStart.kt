package tech.pelmevex.matrixxchat

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import dagger.hilt.android.EntryPointAccessors
import org.robolectric.Shadows.shadowOf
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_ACCESS_TOKEN
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_ACCOUNT_ID
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_APPLICATION_REFRESH_TOKEN
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_CONVERSATIONS
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_IM_REFRESH_TOKEN
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper.Companion.DEBUG_UID
import tech.pelmevex.matrixxchat.session.OutboxReconciliationWorkerEntryPoint
import tech.pelmevex.matrixxchat.stubs.AndroidKeyStoreStandIn
import tech.pelmevex.matrixxchat.stubs.ChatServerStandIn

/**
 * What the program's host gives it before MainActivity starts: the Android keystore stand-in, the
 * manifest's start-up provider run as the system runs it at process start (Robolectric creates
 * providers only when they are queried), and the chat server stand-in on loopback holding the debug
 * account that FoundationBootstrapper activates, with the JVM's HTTP proxy pointed at it so the
 * app's fixed endpoints reach it.
 */
fun startProgramHost(): ChatServerStandIn {
    // The keystore replacement must be installed before anything opens the account secret vault.
    AndroidKeyStoreStandIn.install()
    // Initialised here by hand because Robolectric creates the manifest's start-up provider only
    // when it is queried.
    AppInitializer.getInstance(ApplicationProvider.getApplicationContext())
        .initializeComponent(WorkManagerInitializer::class.java)
    val server = ChatServerStandIn().start()
    // The app's endpoints are fixed, so routing the JVM's HTTP proxy here is what sends its
    // requests to the local server.
    server.pointJvmProxyHere()
    // Seeded with the debug account so FoundationBootstrapper's activation finds matching
    // credentials and conversations.
    server.seedAccount(DEBUG_ACCOUNT_ID, DEBUG_UID, DEBUG_ACCESS_TOKEN, DEBUG_IM_REFRESH_TOKEN, DEBUG_APPLICATION_REFRESH_TOKEN)
    for (conversation in DEBUG_CONVERSATIONS) {
        server.seedChat(DEBUG_ACCOUNT_ID, conversation.chatId, conversation.title)
        for ((sender, text) in conversation.messages) server.seedMessage(DEBUG_ACCOUNT_ID, conversation.chatId, sender, text)
    }
    return server
}

/** Whether FoundationBootstrapper's enrollment has reopened the active account with its device signer. */
fun deviceEnrolled(): Boolean =
    EntryPointAccessors.fromApplication(ApplicationProvider.getApplicationContext(), OutboxReconciliationWorkerEntryPoint::class.java)
        .accountSessionManager().currentResource()?.authenticatedIdentity != null

/**
 * Moves the compose clock and runs the main looper (where the app's coroutines resume after server
 * calls) until [condition] holds, failing with the screen's tree after 20 seconds.
 */
fun ComposeTestRule.settleUntil(condition: () -> Boolean) {
    // Twenty seconds of wall-clock time, not compose time.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // On timeout the failure message carries the whole semantics tree, so the test log shows
        // the screen that never settled.
        check(System.currentTimeMillis() < deadline) { "Timed out; screen:\n" + onRoot().printToString(Int.MAX_VALUE) }
        // Each round moves the compose clock 100 ms, runs the main looper and sleeps 50 ms so
        // server threads can answer.
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    // One final idle lets the work that [condition] waited for finish recomposing.
    waitForIdle()
}
