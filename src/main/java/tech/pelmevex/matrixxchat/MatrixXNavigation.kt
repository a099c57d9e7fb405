/*
 * Hosts the app's top-level navigation: a back stack that starts at the conversations list, onto
 * which chat destinations are pushed either from a conversation tap or from an external startup
 * route. While the startup route is resolving an account or has been rejected, a gate or rejection
 * surface replaces both the navigation display and the feedback host. Screens send feedback
 * commands through a dispatcher provided by composition local. The dispatcher forwards them to
 * SystemFeedbackViewModel, whose state the feedback host renders, and the host reports dismissal,
 * haptic, focus and transition consumption back to that view model.
 */
package tech.pelmevex.matrixxchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import tech.pelmevex.matrixxchat.core.designsystem.LocalMatrixXFeedbackDispatcher
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackDispatchResult
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackDispatcher
import tech.pelmevex.matrixxchat.feature.chat.ChatRoute
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsRoute
import tech.pelmevex.matrixxchat.system.AndroidSystemAccessibilitySnapshotProvider
import tech.pelmevex.matrixxchat.system.StartupRouteState
import tech.pelmevex.matrixxchat.system.SystemFeedbackViewModel
import tech.pelmevex.matrixxchat.system.SystemAccessibleFeedbackHost
import tech.pelmevex.matrixxchat.system.StartupAccountGate
import tech.pelmevex.matrixxchat.system.StartupRouteRejectedSurface

@Composable
internal fun MatrixXNavigation(
    startupRouteState: StartupRouteState = StartupRouteState.Idle,
    onDismissStartupRoute: () -> Unit = {},
) {
    // The stack is seeded with ConversationsKey, so popping a chat entry returns to the list.
    val backStack = rememberNavBackStack(ConversationsKey)
    val feedbackViewModel = viewModel<SystemFeedbackViewModel>()
    val feedbackState by feedbackViewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on context, so a new provider is built only when the context instance changes.
    val accessibilitySnapshotProvider = remember(context) {
        AndroidSystemAccessibilitySnapshotProvider(context)
    }
    // Stamps each feedback command with the current accessibility environment before announcing it.
    val feedbackDispatcher = remember(feedbackViewModel, accessibilitySnapshotProvider) {
        MatrixXFeedbackDispatcher { command ->
            val snapshot = accessibilitySnapshotProvider.snapshot()
            val accepted = feedbackViewModel.announceAccessibilityState(
                command.copy(
                    reducedMotion = snapshot.reducedMotion,
                    talkBackEnabled = snapshot.talkBackEnabled,
                ),
            )
            // The view model's boolean verdict is mapped onto the dispatch result, so callers can
            // tell a rejected command from an accepted one.
            if (accepted) {
                MatrixXFeedbackDispatchResult.ACCEPTED
            } else {
                MatrixXFeedbackDispatchResult.STALE_OR_DUPLICATE
            }
        }
    }
    // Re-runs on every change of startupRouteState. A state repeated by equality does not restart
    // it.
    LaunchedEffect(startupRouteState) {
        // Clearing pending feedback while navigation is hidden keeps stale announcements from
        // surfacing once the gate or rejection surface goes away.
        if (startupRouteState == StartupRouteState.ResolvingAccount || startupRouteState is StartupRouteState.Rejected) {
            feedbackViewModel.clearForNavigationFence()
        }
        // Only OpenChat pushes a destination. Idle and the clearing states end the effect here.
        val external = startupRouteState as? StartupRouteState.OpenChat ?: return@LaunchedEffect
        val destination = ChatKey(external.chatId, external.title)
        // Guards against stacking an equal chat key twice, for example when the effect runs again
        // for OpenChat of the chat already on top.
        if (backStack.lastOrNull() != destination) {
            backStack += destination
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (startupRouteState) {
            StartupRouteState.ResolvingAccount -> StartupAccountGate()
            is StartupRouteState.Rejected -> StartupRouteRejectedSurface(
                reason = startupRouteState.reason,
                onDismiss = onDismissStartupRoute,
            )
            // OpenChat renders the same stack as Idle. The effect above handles pushing its chat.
            StartupRouteState.Idle, is StartupRouteState.OpenChat -> {
                CompositionLocalProvider(LocalMatrixXFeedbackDispatcher provides feedbackDispatcher) {
                    NavDisplay(
                        backStack = backStack,
                        onBack = { backStack.removeLastOrNull() },
                        entryProvider = entryProvider {
                            entry<ConversationsKey> {
                                // Each tap pushes a new ChatKey without the top-of-stack check
                                // used for startup routes.
                                ConversationsRoute { chatId, title ->
                                    backStack += ChatKey(chatId, title)
                                }
                            }

                            entry<ChatKey> { key ->
                                ChatRoute(
                                    roomId = key.chatId,
                                    title = key.title,
                                    onBack = { backStack.removeLastOrNull() },
                                )
                            }
                        },
                    )
                }
            }
        }
        // Mirrors the navigation branch's condition. Being declared after it in the Box, the
        // feedback host draws over the navigation content.
        if (startupRouteState == StartupRouteState.Idle || startupRouteState is StartupRouteState.OpenChat) {
            SystemAccessibleFeedbackHost(
                state = feedbackState,
                onDismiss = feedbackViewModel::dismiss,
                onHapticConsumed = { feedbackViewModel.consumeHaptic(it) },
                onFocusConsumed = { feedbackViewModel.consumeFocus(it) },
                onTransitionComplete = { presentationId, transition ->
                    feedbackViewModel.completeTransition(presentationId, transition)
                },
            )
        }
    }
}
