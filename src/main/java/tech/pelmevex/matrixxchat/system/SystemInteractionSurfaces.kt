/*
 * Provides the Compose screens for system-driven moments: a quick reply card for a notification, a
 * waiting screen while a startup route's account is resolved, a screen explaining why an external
 * route was refused, and a bottom feedback pane for undo-style announcements. Each composable is
 * stateless. It draws from the state or reason passed in and reports user actions through
 * callbacks, so the caller owns every change. The feedback host also runs one-shot effects
 * (haptic, focus and transition end) from pending ids in its state. It reports each one through a
 * consumed or complete callback so the caller can clear it. Every surface carries test tags and
 * accessibility semantics.
 */
package tech.pelmevex.matrixxchat.system

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tech.pelmevex.matrixxchat.R
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackAnnouncementKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackHapticKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackTransition

/**
 * Renders a notification-style card with the conversation title, sender, preview and a single-line
 * reply field. The caller owns the field's text and must feed each onReplyChange value back
 * through state.replyText for typing to show.
 */
@Composable
fun NotificationQuickReplySurface(
    state: NotificationQuickReplyUiState,
    onReplyChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spoken as the field's content description, with the conversation title filled into the
    // string's format argument.
    val replyAnnouncement = stringResource(R.string.notification_reply_to, state.conversationTitle)
    // Screen readers hear this as the field's state. It switches to the submitting string while a
    // send is in flight, so the disabled field is explained.
    val replyStateDescription = stringResource(
        if (state.submitting) R.string.notification_reply_submitting
        else R.string.notification_reply_ready,
    )
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.notification_center_title), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 5.dp,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(state.conversationTitle, style = MaterialTheme.typography.titleMedium)
                    Text(state.senderLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    Text(state.preview, modifier = Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
                    TextField(
                        value = state.replyText,
                        onValueChange = onReplyChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("notification-quick-reply")
                            .semantics {
                                contentDescription = replyAnnouncement
                                stateDescription = replyStateDescription
                            },
                        placeholder = { Text(stringResource(R.string.notification_reply_placeholder)) },
                        singleLine = true,
                        enabled = !state.submitting,
                        trailingIcon = {
                            TextButton(onClick = onSubmit, enabled = state.replyText.trim().isNotEmpty() && !state.submitting) {
                                Text(stringResource(R.string.action_send))
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (state.replyText.trim().isNotEmpty() && !state.submitting) {
                                onSubmit()
                            }
                        }),
                    )
                }
            }
        }
    }
}

/**
 * Shows a spinner with opening and resolving messages while the account for a startup route is
 * still unknown. It takes no state, so the caller decides when to replace it.
 */
@Composable
fun StartupAccountGate(
    modifier: Modifier = Modifier,
) {
    val openingConversation = stringResource(R.string.startup_opening_conversation)
    val resolvingAccountState = stringResource(R.string.startup_resolving_account_state)
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("startup-account-gate")
            .semantics {
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                stateDescription = resolvingAccountState
                contentDescription = openingConversation
                liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(18.dp))
            Text(openingConversation, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.startup_resolving_account),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Explains why a startup route was refused and offers only a close button, which is wired to
 * onDismiss.
 */
@Composable
fun StartupRouteRejectedSurface(
    reason: ExternalRouteRejection,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).testTag("startup-route-rejected"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.startup_route_unavailable), style = MaterialTheme.typography.titleLarge)
        Text(
            text = when (reason) {
                ExternalRouteRejection.ACCOUNT_AMBIGUOUS ->
                    stringResource(R.string.startup_choose_account)
                ExternalRouteRejection.ACCOUNT_MISSING ->
                    stringResource(R.string.startup_account_missing)
                else ->
                    stringResource(R.string.startup_target_invalid)
            },
            modifier = Modifier.padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row {
            TextButton(onDismiss, modifier = Modifier.testTag("startup-route-dismiss")) {
                Text(stringResource(R.string.common_close))
            }
        }
    }
}

/**
 * Shows a bottom-aligned, focusable feedback pane for the current presentation and runs its
 * haptic, focus and transition effects. Each callback receives the presentation id it acts on, so
 * the caller can ignore reports for a presentation that has since been replaced.
 */
@Composable
fun SystemAccessibleFeedbackHost(
    state: SystemFeedbackUiState,
    onDismiss: (Long) -> Boolean,
    onHapticConsumed: (Long) -> Unit,
    onFocusConsumed: (Long) -> Unit,
    onTransitionComplete: (Long, MatrixXFeedbackTransition) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is composed and no effect starts unless there is a presentation id, an announcement
    // key and feedback to show. These exits come before any remember or effect, so none of them
    // runs for empty state.
    val presentationId = state.presentationId ?: return
    val announcementKey = state.announcementKey ?: return
    if (!state.hasFeedback) return
    // A when used as a value must cover every constant of the key, so adding an announcement key
    // forces a new branch here and in the state description below.
    val announcement = when (announcementKey) {
        MatrixXFeedbackAnnouncementKey.ACTION_UNDONE -> stringResource(R.string.feedback_action_undone)
    }
    val feedbackState = when (announcementKey) {
        MatrixXFeedbackAnnouncementKey.ACTION_UNDONE -> stringResource(R.string.feedback_action_undone_state)
    }
    val dismissLabel = stringResource(R.string.feedback_dismiss)
    val paneLabel = stringResource(R.string.feedback_status_pane)
    // The detail line always uses the undo detail string, whatever the announcement key.
    val detail = stringResource(R.string.feedback_action_undone_detail)
    // Keyed on presentationId, so each presentation gets a fresh requester tied to the pane
    // composed below.
    val focusRequester = remember(presentationId) { FocusRequester() }
    val hapticFeedback = LocalHapticFeedback.current

    // Plays the pending haptic only when it belongs to the current presentation.
    LaunchedEffect(state.pendingHapticPresentationId, state.hapticKey) {
        // If the pending haptic belongs to another presentation, nothing plays and
        // onHapticConsumed is not called. The pending id then stays set in state for the caller to
        // handle.
        val effectId = state.pendingHapticPresentationId ?: return@LaunchedEffect
        if (effectId != presentationId) return@LaunchedEffect
        // A null hapticKey also exits without consuming. The effect reruns only when the pending
        // id or the key changes.
        when (state.hapticKey ?: return@LaunchedEffect) {
            MatrixXFeedbackHapticKey.ACTION_CONFIRMATION -> {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onHapticConsumed(effectId)
            }
        }
    }

    // Moves focus to the feedback pane when a focus request targets it.
    LaunchedEffect(state.pendingFocusPresentationId, state.focusTarget) {
        val effectId = state.pendingFocusPresentationId ?: return@LaunchedEffect
        // The target string must match the pane's test tag. A request for any other target or
        // presentation is left unconsumed.
        if (effectId == presentationId && state.focusTarget == "undo-feedback") {
            focusRequester.requestFocus()
            onFocusConsumed(effectId)
        }
    }

    // Reports the end of an appear or dismiss transition once its duration has passed. The effect
    // is keyed on presentationId and the transition fields, so a new presentation or transition
    // cancels the pending delay and no stale completion is reported.
    LaunchedEffect(presentationId, state.transition, state.transitionDurationMillis, state.transitionComplete) {
        val transition = state.transition ?: return@LaunchedEffect
        // Once the caller marks the transition complete, the restarted effect exits without
        // waiting or reporting again.
        if (state.transitionComplete) return@LaunchedEffect
        delay(state.transitionDurationMillis)
        onTransitionComplete(presentationId, transition)
    }

    // Only the running transition gets its duration. With APPEAR and 300 ms, fade-in takes 300 and
    // fade-out 0; with DISMISS the two swap; with no transition both fades are instant.
    val enterDuration = state.transitionDurationMillis
        .takeIf { state.transition == MatrixXFeedbackTransition.APPEAR }?.toInt() ?: 0
    val exitDuration = state.transitionDurationMillis
        .takeIf { state.transition == MatrixXFeedbackTransition.DISMISS }?.toInt() ?: 0

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Visibility comes straight from state.visible, so the pane only fades away after the
        // caller flips that flag in response to onDismiss.
        AnimatedVisibility(
            visible = state.visible,
            enter = fadeIn(animationSpec = tween(enterDuration)),
            exit = fadeOut(animationSpec = tween(exitDuration)),
        ) {
            // focusRequester sits before focusable so the requester attaches to this pane's focus
            // target, which the focus effect above depends on.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .focusable()
                    .testTag("undo-feedback")
                    .semantics {
                        contentDescription = announcement
                        stateDescription = feedbackState
                        liveRegion = LiveRegionMode.Polite
                        paneTitle = paneLabel
                        isTraversalGroup = true
                        // The accessibility dismiss action returns onDismiss's Boolean, which
                        // tells the accessibility service whether the dismissal was handled.
                        customActions = listOf(
                            CustomAccessibilityAction(dismissLabel) {
                                onDismiss(presentationId)
                            },
                        )
                    },
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                shadowElevation = 8.dp,
            ) {
                Row(
                    modifier = Modifier.padding(start = 18.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(announcement, style = MaterialTheme.typography.titleMedium)
                        Text(
                            detail,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.72f),
                        )
                    }
                    TextButton(
                        onClick = { onDismiss(presentationId) },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.inversePrimary),
                        modifier = Modifier.testTag("undo-feedback-dismiss"),
                    ) {
                        Text(dismissLabel)
                    }
                }
            }
        }
    }
}
