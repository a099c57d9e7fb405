/*
 * Turns a parsed notification reply into a message queued in the durable outbox of the signed-in
 * account. `queue` reads the current session resource once and builds at most one route candidate
 * from it. It then asks `NotificationQuickReplyPolicy.prepare` for a decision. A rejection passes
 * its reason through unchanged, and a queue decision is enqueued through the same graph inside its
 * `execute` block. Every outcome is returned as a `NotificationQuickReplyDispatchResult`, and only
 * cancellation propagates as an exception.
 */
package tech.pelmevex.matrixxchat.system

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import tech.pelmevex.matrixxchat.core.data.DurableTextOutboxCommand
import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyDecision
import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyEnvelope
import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyPolicy
import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyRejection
import tech.pelmevex.matrixxchat.core.session.AccountRouteCandidate
import tech.pelmevex.matrixxchat.core.session.AccountRouteReference
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.session.AccountGraph

@Singleton
class NotificationQuickReplyCoordinator @Inject constructor(
    private val sessionManager: AccountSessionManager<AccountGraph>,
) {
    suspend fun queue(envelope: NotificationQuickReplyEnvelope): NotificationQuickReplyDispatchResult {
        // Only the currently signed-in account is offered as a route candidate; with no session
        // the list is empty and the policy is told the durable outbox is unavailable.
        val currentGraph = sessionManager.currentResource()
        val candidates = currentGraph?.let {
            listOf(AccountRouteCandidate(it.accountId, AccountRouteReference.from(it.accountId)))
        }.orEmpty()
        val decision = NotificationQuickReplyPolicy.prepare(
            envelope = envelope,
            accountCandidates = candidates,
            durableOutboxAvailable = currentGraph != null,
        )

        return when (decision) {
            is NotificationQuickReplyDecision.Reject -> NotificationQuickReplyDispatchResult.Rejected(decision.reason)
            is NotificationQuickReplyDecision.Queue -> {
                val graph = currentGraph
                // Even for a queue decision, the reply is refused with ACCOUNT_MISSING when there
                // is no captured graph or when the command targets a different account id, so
                // nothing is written to another account's outbox.
                if (graph == null || graph.accountId != decision.command.accountId) {
                    return NotificationQuickReplyDispatchResult.Rejected(
                        NotificationQuickReplyRejection.ACCOUNT_MISSING,
                    )
                }

                try {
                    val receipt = graph.execute {
                        graph.durableTextOutbox.enqueueText(
                            DurableTextOutboxCommand(
                                chatId = decision.command.conversationId,
                                text = decision.command.replyText,
                                threadScope = decision.command.topicId.orEmpty(),
                                operationId = decision.command.operationId,
                                cmid = decision.command.cmid,
                                messageLocalId = decision.command.messageLocalId,
                                createdAtMillis = decision.command.createdAtMillis,
                            ),
                        )
                    }
                    // The result is `Queued` whatever `receipt.inserted` holds, and the flag is
                    // handed to the caller unchanged.
                    NotificationQuickReplyDispatchResult.Queued(receipt.inserted)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Any other exception from `execute` or `enqueueText` is reported as
                    // OUTBOX_UNAVAILABLE rather than thrown to the receiver.
                    NotificationQuickReplyDispatchResult.Rejected(
                        NotificationQuickReplyRejection.OUTBOX_UNAVAILABLE,
                    )
                }
            }
        }
    }
}
