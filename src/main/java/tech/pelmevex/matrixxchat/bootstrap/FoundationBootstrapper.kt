/*
 * Everything runs through seedDebugDataIfNeeded, which returns at once outside debug builds. A
 * boolean in private SharedPreferences marks the first run. Only on that run are the long-lived
 * secrets stored and, after activation, the rows from DEBUG_CONVERSATIONS written through the
 * activated graph's database by seed. Activation and device enrollment happen on every debug
 * start, whatever the flag says.
 */
package tech.pelmevex.matrixxchat.bootstrap

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import tech.pelmevex.matrixxchat.BuildConfig
import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.DeliveryState
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken
import tech.pelmevex.matrixxchat.session.AccountDeviceEnrollmentController
import tech.pelmevex.matrixxchat.session.AccountGraph
import tech.pelmevex.matrixxchat.session.AccountSecurityController

/**
 * Debug builds only: makes the local-debug account active on every start and, the first time,
 * stores its secrets in the vault and seeds its conversations and messages. The device is then
 * enrolled with the server; a failure there leaves the seeded data usable.
 */
@Singleton
class FoundationBootstrapper @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionManager: AccountSessionManager<AccountGraph>,
    private val securityController: AccountSecurityController,
    private val enrollmentController: AccountDeviceEnrollmentController,
) {
    /**
     * The order matters: the secrets are stored before activate, seeding needs the graph that
     * activate creates, and the flag is written only after seed returns. If seeding throws, the
     * flag stays false, so the next start stores the secrets and seeds again.
     */
    suspend fun seedDebugDataIfNeeded() {
        if (!BuildConfig.DEBUG) return
        val accountId = AccountId.parse(DEBUG_ACCOUNT_ID)
        val accessToken = SessionAccessToken.from(DEBUG_ACCESS_TOKEN)
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install or cleared app data counts as a first
        // run.
        val seeded = preferences.getBoolean(KEY_SEEDED, false)
        if (!seeded) {
            securityController.storeLongLivedSecrets(
                accountId,
                AccountLongLivedSecrets.create(
                    applicationRefreshToken = DEBUG_APPLICATION_REFRESH_TOKEN,
                    imRefreshToken = DEBUG_IM_REFRESH_TOKEN,
                ),
            )
        }
        sessionManager.activate(accountId, accessToken)
        if (!seeded) {
            // The graph is read right after activation. If it is null, this throws
            // IllegalStateException before anything is seeded or flagged.
            val graph = checkNotNull(sessionManager.currentResource()) { "Debug account did not activate" }
            graph.execute { seed(graph) }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a process killed before that write seeds again on the next start.
            // Message localIds are built from chatId and position, so a repeated seed writes the
            // same ids.
            preferences.edit().putBoolean(KEY_SEEDED, true).apply()
        }
        try {
            enrollmentController.ensureRegistered(accountId, accessToken)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; the catch below would
            // otherwise swallow it as an ordinary Exception.
            throw cancelled
        } catch (e: Exception) {
            // The server may be unreachable; the seeded conversations stay usable offline.
        }
    }

    private suspend fun seed(graph: AccountGraph) {
        val now = System.currentTimeMillis()
        // Each later conversation is one minute older: positions 0, 1 and 2 get now, now - 60,000
        // and now - 120,000 ms, so activity order follows DEBUG_CONVERSATIONS.
        DEBUG_CONVERSATIONS.forEachIndexed { position, conversation ->
            val lastActivityAt = now - position * 60_000L
            // chatIdx and localSequence count from 1 in list order, so a three-message chat gets
            // 1, 2 and 3. All its messages share the conversation's lastActivityAt, and only
            // messages whose sender is DEBUG_UID are outgoing.
            val messages = conversation.messages.mapIndexed { index, (senderId, text) ->
                val chatIdx = index + 1L
                MessageEntity(
                    localId = "seed:${conversation.chatId}:$chatIdx",
                    chatId = conversation.chatId,
                    chatIdx = chatIdx,
                    localSequence = chatIdx,
                    senderId = senderId,
                    type = "text",
                    text = text,
                    payloadDigest = text.sha256(),
                    serverTime = lastActivityAt,
                    createdAt = lastActivityAt,
                    deliveryState = DeliveryState.DELIVERED.name,
                    isOutgoing = senderId == DEBUG_UID,
                )
            }
            // The highest chatIdx equals the message count; messages.last() below throws
            // NoSuchElementException for a conversation with no messages.
            val maxChatIdx = messages.size.toLong()
            // The positional arguments include the newest message's text and localId, maxChatIdx,
            // and maxChatIdx minus unread; three messages with one unread give 3 and 2. An unread
            // count above the message count makes that difference negative.
            graph.database.conversationDao().upsert(
                ConversationEntity(
                    conversation.chatId, conversation.title, conversation.messages.last().second,
                    0L, lastActivityAt, "", ComposerDraftMode.STANDARD.name, null, null, null,
                    "IDLE", null, 0L, null, null, messages.last().localId,
                    maxChatIdx, maxChatIdx - conversation.unread, 0L, conversation.unread, 0, 0,
                    false, false, false, "NONE", null, false, null, null, null, null,
                ),
            )
            graph.database.messageDao().upsert(messages)
        }
    }

    /** A conversation the debug build seeds, with its messages oldest first (sender uid, text). */
    class DebugConversation(
        val chatId: Long,
        val title: String,
        val unread: Int,
        val messages: List<Pair<Long, String>>,
    )

    companion object {
        const val DEBUG_ACCOUNT_ID = "local-debug"
        const val DEBUG_UID = 10_001L
        const val DEBUG_ACCESS_TOKEN = "local-debug-access-token"
        const val DEBUG_IM_REFRESH_TOKEN = "local-debug-im-refresh-token"
        const val DEBUG_APPLICATION_REFRESH_TOKEN = "local-debug-application-refresh-token"
        private const val PREFERENCES = "foundation_bootstrap"
        private const val KEY_SEEDED = "debug_data_seeded"

        /**
         * List order sets the seeded activity times, newest first, and every entry needs at least
         * one message.
         */
        val DEBUG_CONVERSATIONS = listOf(
            DebugConversation(
                chatId = 1_001L,
                title = "Mia Chen",
                unread = 1,
                messages = listOf(
                    10_002L to "Are we still on for Friday?",
                    DEBUG_UID to "Yes, 7 pm at the usual place.",
                    10_002L to "Great, see you there!",
                ),
            ),
            DebugConversation(
                chatId = 1_002L,
                title = "Project Atlas",
                unread = 0,
                messages = listOf(
                    10_003L to "The build is green again.",
                    DEBUG_UID to "Thanks, I'll merge the release branch.",
                ),
            ),
            DebugConversation(
                chatId = 1_003L,
                title = "Family",
                unread = 0,
                messages = listOf(10_004L to "Dinner at 8 on Sunday?"),
            ),
        )
    }
}
