/*
 * Handles the broadcast sent when a user replies from a notification's RemoteInput. `onReceive`
 * ignores other actions and builds an envelope from the remote input and intent extras. It then
 * hands the envelope to the coordinator on an IO coroutine while `goAsync` keeps the broadcast
 * open. The notification is cancelled only when the reply was queued and a notification id was
 * supplied. The companion constants are the keys this receiver reads, so the intent that triggers
 * it must use the same ones.
 */
package tech.pelmevex.matrixxchat.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyEnvelope

@AndroidEntryPoint(BroadcastReceiver::class)
class NotificationQuickReplyReceiver : Hilt_NotificationQuickReplyReceiver() {
    @Inject
    lateinit var coordinator: NotificationQuickReplyCoordinator

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt base class performs field injection in `super.onReceive`, so it must run before
        // `coordinator` is touched.
        super.onReceive(context, intent)
        if (intent.action != ACTION_QUICK_REPLY) return

        // Missing or malformed input drops the broadcast silently, before `goAsync` is called.
        val envelope = parseEnvelope(intent) ?: return
        val notificationId = intent.getIntExtra(
            EXTRA_NOTIFICATION_ID,
            INVALID_NOTIFICATION_ID,
        )
        // Keeps the broadcast alive until the reply has been handed to the outbox.
        val pendingResult = goAsync()
        // Each broadcast gets a fresh scope, and no other code holds a reference to it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val result = coordinator.queue(envelope)
                if (
                    result is NotificationQuickReplyDispatchResult.Queued &&
                    notificationId != INVALID_NOTIFICATION_ID
                ) {
                    // Rejected results leave the notification on screen.
                    NotificationManagerCompat.from(context.applicationContext).cancel(notificationId)
                }
            } finally {
                // `finish` runs in `finally`, so the pending broadcast is released even when
                // `queue` throws or the coroutine is cancelled.
                pendingResult.finish()
            }
        }
    }

    /**
     * Any null required extra makes `requireNotNull` throw, and `runCatching` turns that into
     * null. The inner `return null` statements exit `parseEnvelope` directly when the remote input
     * or reply text is absent. Conversation id and created-at default to -1 when missing, and a
     * blank topic id becomes null.
     */
    private fun parseEnvelope(intent: Intent): NotificationQuickReplyEnvelope? {
        return runCatching {
            val results = RemoteInput.getResultsFromIntent(intent) ?: return null
            val replyText = results.getCharSequence(REMOTE_INPUT_REPLY_KEY)?.toString() ?: return null
            NotificationQuickReplyEnvelope(
                opaqueAccountRef = requireNotNull(intent.getStringExtra(EXTRA_ACCOUNT_REF)),
                conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, INVALID_NOTIFICATION_ID.toLong()),
                topicId = intent.getStringExtra(EXTRA_TOPIC_ID)?.takeIf { it.isNotBlank() },
                replyText = replyText,
                notificationMessageId = requireNotNull(intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE_ID)),
                cmid = requireNotNull(intent.getStringExtra(EXTRA_CMID)),
                operationId = requireNotNull(intent.getStringExtra(EXTRA_OPERATION_ID)),
                messageLocalId = requireNotNull(intent.getStringExtra(EXTRA_MESSAGE_LOCAL_ID)),
                createdAtMillis = intent.getLongExtra(EXTRA_CREATED_AT_MILLIS, INVALID_NOTIFICATION_ID.toLong()),
            )
        }.getOrNull()
    }

    companion object {
        const val ACTION_QUICK_REPLY = "tech.pelmevex.matrixxchat.action.NOTIFICATION_QUICK_REPLY"
        const val REMOTE_INPUT_REPLY_KEY = "matrixx_notification_reply"

        const val EXTRA_ACCOUNT_REF = "matrixx_account_ref"
        const val EXTRA_CONVERSATION_ID = "matrixx_conversation_id"
        const val EXTRA_TOPIC_ID = "matrixx_topic_id"
        const val EXTRA_NOTIFICATION_MESSAGE_ID = "matrixx_notification_message_id"
        const val EXTRA_CMID = "matrixx_cmid"
        const val EXTRA_OPERATION_ID = "matrixx_operation_id"
        const val EXTRA_MESSAGE_LOCAL_ID = "matrixx_message_local_id"
        const val EXTRA_CREATED_AT_MILLIS = "matrixx_created_at_millis"
        const val EXTRA_NOTIFICATION_ID = "matrixx_notification_id"

        /**
         * This -1 also serves, widened to Long, as the default for the conversation id and
         * created-at extras.
         */
        private const val INVALID_NOTIFICATION_ID = -1
    }
}
