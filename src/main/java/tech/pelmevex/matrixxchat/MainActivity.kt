/*
 * Hosts the Compose UI and turns launch and new intents into a startup route state that
 * MatrixXNavigation reads. On first creation, one coroutine runs debug seeding, then refreshes the
 * list, then resolves the launch intent. Later intents arrive through onNewIntent. Each resolution
 * takes a fresh number, and only the holder of the latest number may publish, so a slow older
 * intent can't overwrite a newer one.
 */
package tech.pelmevex.matrixxchat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.bootstrap.FoundationBootstrapper
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXTheme
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel
import tech.pelmevex.matrixxchat.system.ExternalIntentAppDecision
import tech.pelmevex.matrixxchat.system.ExternalIntentCoordinator
import tech.pelmevex.matrixxchat.system.ExternalRouteRejection
import tech.pelmevex.matrixxchat.system.StartupRouteState

@AndroidEntryPoint(ComponentActivity::class)
internal class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt fills both injected fields during super.onCreate, so they are read only after that
     * call.
     */
    @Inject
    lateinit var bootstrapper: FoundationBootstrapper

    @Inject
    lateinit var externalIntentCoordinator: ExternalIntentCoordinator

    /** The list's view model, which the conversations route shares through this activity's store. */
    private val conversationsViewModel: ConversationsViewModel by viewModels()

    /**
     * Incremented for every routing attempt. For example, intent A takes 1, then intent B arrives
     * and takes 2, and A's result is dropped when it finishes.
     */
    private var externalRouteRequestId = 0L
    /**
     * Compose state, so each assignment recomposes MatrixXNavigation; Idle means nothing is
     * pending.
     */
    private var startupRouteState by mutableStateOf<StartupRouteState>(StartupRouteState.Idle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before the first composition so the first frame already shows resolving rather than
        // Idle. After recreation it stays Idle and no routing runs.
        if (savedInstanceState == null && externalIntentCoordinator.recognizes(intent)) {
            startupRouteState = StartupRouteState.ResolvingAccount
        }
        setContent {
            MatrixXTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    MatrixXNavigation(
                        startupRouteState = startupRouteState,
                        onDismissStartupRoute = { startupRouteState = StartupRouteState.Idle },
                    )
                }
            }
        }
        // Seeding runs before routing so the launch intent resolves against seeded data; only
        // cancellation escapes, other failures are swallowed. The list's refresh on open can run
        // before the account is active, so it runs again once seeding has activated and enrolled it.
        lifecycleScope.launch {
            try {
                bootstrapper.seedDebugDataIfNeeded()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Seeding failures do not block routing the launch intent.
            }
            conversationsViewModel.refresh()
            if (savedInstanceState == null) routeExternalIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the activity's intent property return this newest intent from now on.
        setIntent(intent)
        lifecycleScope.launch { routeExternalIntent(intent) }
    }

    private suspend fun routeExternalIntent(intent: Intent) {
        externalRouteRequestId += 1L
        val requestId = externalRouteRequestId
        // The counter has already moved, so an unrecognized intent still discards any older
        // pending resolution, and it clears that resolution's state to Idle.
        if (!externalIntentCoordinator.recognizes(intent)) {
            startupRouteState = StartupRouteState.Idle
            return
        }
        startupRouteState = StartupRouteState.ResolvingAccount
        val decision = try {
            externalIntentCoordinator.resolve(intent)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Any non-cancellation failure is shown as a session-change rejection, while
            // cancellation is rethrown so the coroutine still stops with the lifecycle.
            ExternalIntentAppDecision.Rejected(ExternalRouteRejection.SESSION_CHANGED)
        }
        // A newer intent arrived while resolving; its result wins.
        if (requestId != externalRouteRequestId) return
        // OpenChat carries the request number along with the chat id and title.
        startupRouteState = when (decision) {
            ExternalIntentAppDecision.NotExternal -> StartupRouteState.Idle
            is ExternalIntentAppDecision.OpenChat -> StartupRouteState.OpenChat(
                requestId = requestId,
                chatId = decision.chatId,
                title = decision.title,
            )
            is ExternalIntentAppDecision.Rejected -> StartupRouteState.Rejected(decision.reason)
        }
    }
}
