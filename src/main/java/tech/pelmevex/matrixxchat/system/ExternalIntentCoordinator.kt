package tech.pelmevex.matrixxchat.system

import android.content.Intent
import android.net.Uri
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import tech.pelmevex.matrixxchat.core.session.AccountRouteCandidate
import tech.pelmevex.matrixxchat.core.session.AccountRouteReference
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.ExternalIntentAction
import tech.pelmevex.matrixxchat.core.session.ExternalIntentRouteDecision
import tech.pelmevex.matrixxchat.core.session.ExternalIntentRoutePolicy
import tech.pelmevex.matrixxchat.core.session.ExternalIntentRouteRequest
import tech.pelmevex.matrixxchat.session.AccountGraph

@Singleton
class ExternalIntentCoordinator @Inject constructor(
    private val sessionManager: AccountSessionManager<AccountGraph>,
) {
    /**
     * Checks only scheme and host, with no parsing or session access; resolve repeats the same
     * check.
     */
    fun recognizes(intent: Intent): Boolean = intent.data?.isMatrixXChatUri() == true

    suspend fun resolve(intent: Intent): ExternalIntentAppDecision {
        val uri = intent.data ?: return ExternalIntentAppDecision.NotExternal
        if (!uri.isMatrixXChatUri()) return ExternalIntentAppDecision.NotExternal
        // A malformed or disallowed intent is refused as an invalid target rather than treated as
        // not external.
        val request = parseRequest(intent, uri)
            ?: return ExternalIntentAppDecision.Rejected(ExternalRouteRejection.INVALID_TARGET)
        val activeSession = sessionManager.currentResource()
        // Only the active session becomes a candidate, so the policy sees one account, or an empty
        // list when no session is active.
        val accounts = activeSession?.let {
            listOf(
                AccountRouteCandidate(
                    accountId = it.accountId,
                    opaqueAccountRef = AccountRouteReference.from(it.accountId),
                ),
            )
        }.orEmpty()
        return when (val decision = ExternalIntentRoutePolicy.resolve(request, accounts)) {
            ExternalIntentRouteDecision.AccountMissing ->
                ExternalIntentAppDecision.Rejected(ExternalRouteRejection.ACCOUNT_MISSING)
            is ExternalIntentRouteDecision.AccountAmbiguous ->
                ExternalIntentAppDecision.Rejected(ExternalRouteRejection.ACCOUNT_AMBIGUOUS)
            ExternalIntentRouteDecision.UnsupportedAction ->
                ExternalIntentAppDecision.Rejected(ExternalRouteRejection.UNSUPPORTED_ACTION)
            ExternalIntentRouteDecision.InvalidTarget ->
                ExternalIntentAppDecision.Rejected(ExternalRouteRejection.INVALID_TARGET)
            is ExternalIntentRouteDecision.Resolved -> resolveConversation(activeSession, decision)
        }
    }

    private suspend fun resolveConversation(
        graph: AccountGraph?,
        decision: ExternalIntentRouteDecision.Resolved,
    ): ExternalIntentAppDecision {
        // Refuses if no session was active or the policy chose an account other than the captured
        // session's.
        if (graph == null || graph.accountId != decision.accountId) {
            return ExternalIntentAppDecision.Rejected(ExternalRouteRejection.SESSION_CHANGED)
        }
        // The conversation ref must parse as a positive Long: "42" gives 42, while "0", "-3" or
        // "abc" are refused as invalid targets.
        val chatId = decision.target.conversationRef.toLongOrNull()
            ?.takeIf { it > 0L }
            ?: return ExternalIntentAppDecision.Rejected(ExternalRouteRejection.INVALID_TARGET)
        val conversation = try {
            graph.execute { graph.database.conversationDao().conversation(chatId) }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // database failure is reported as a changed session.
            throw cause
        } catch (_: Exception) {
            return ExternalIntentAppDecision.Rejected(ExternalRouteRejection.SESSION_CHANGED)
        }
        // The lookup suspends, so the active session may have been replaced meanwhile; the
        // identity check discards a result read from a graph that is no longer current.
        if (sessionManager.currentResource() !== graph) {
            return ExternalIntentAppDecision.Rejected(ExternalRouteRejection.SESSION_CHANGED)
        }
        return if (conversation == null) {
            ExternalIntentAppDecision.Rejected(ExternalRouteRejection.CONVERSATION_MISSING)
        } else {
            ExternalIntentAppDecision.OpenChat(chatId = chatId, title = conversation.title)
        }
    }

    /**
     * runCatching turns any exception thrown while reading the URI or intent into null, the same
     * result as the early returns.
     */
    private fun parseRequest(intent: Intent, uri: Uri): ExternalIntentRouteRequest? = runCatching {
        if (uri.fragment != null) return null
        // Only the account reference may appear as a query parameter.
        if (uri.queryParameterNames.any { it != ACCOUNT_REF_QUERY }) return null
        val queryRefs = uri.getQueryParameters(ACCOUNT_REF_QUERY)
        // A repeated account_ref is refused instead of choosing one of the values.
        if (queryRefs.size > 1) return null
        val queryRef = queryRefs.singleOrNull()
        val extraRef = intent.getStringExtra(EXTRA_ACCOUNT_REF)
        // The reference may come from the query or the extra; if both are present they must match,
        // and at least one is required.
        if (queryRef != null && extraRef != null && queryRef != extraRef) return null
        val accountRef = queryRef ?: extraRef ?: return null
        val action = when (intent.action) {
            Intent.ACTION_VIEW -> ExternalIntentAction.VIEW
            Intent.ACTION_SEND -> ExternalIntentAction.SEND
            Intent.ACTION_SEND_MULTIPLE -> ExternalIntentAction.SEND_MULTIPLE
            else -> return null
        }
        val targetUri = uri.buildUpon()
            .clearQuery()
            .fragment(null)
            .build()
            .toString()
        ExternalIntentRouteRequest(
            action = action,
            opaqueAccountRef = accountRef,
            target = targetUri,
        )
    }.getOrNull()

    private fun Uri.isMatrixXChatUri(): Boolean =
        scheme.equals(MATRIXX_SCHEME, ignoreCase = true) &&
            host.equals(CHAT_HOST, ignoreCase = true)

    companion object {
        private const val MATRIXX_SCHEME = "matrixx"
        private const val CHAT_HOST = "chat"
        // Public so that callers can build links and intents that the parser accepts.
        const val ACCOUNT_REF_QUERY = "account_ref"
        const val EXTRA_ACCOUNT_REF = "matrixx_account_ref"
    }
}
