/*
 * Turns an already validated envelope into a queue-or-reject decision. The checks run in a fixed
 * order: reply text after trimming, then account resolution against the candidates, then outbox
 * availability. The first failing check decides the rejection, so an empty reply to a missing
 * account reports EMPTY_REPLY. Only an exact account match with a durable outbox yields a command.
 */
package tech.pelmevex.matrixxchat.core.push

import tech.pelmevex.matrixxchat.core.session.AccountRouteCandidate
import tech.pelmevex.matrixxchat.core.session.AccountRouteResolution
import tech.pelmevex.matrixxchat.core.session.AccountRouteResolutionPolicy

object NotificationQuickReplyPolicy {
    fun prepare(
        envelope: NotificationQuickReplyEnvelope,
        accountCandidates: List<AccountRouteCandidate>,
        durableOutboxAvailable: Boolean
    ): NotificationQuickReplyDecision {
        // A whitespace-only reply such as "   " trims to empty and is rejected. The trimmed text,
        // not the original, is what gets queued.
        val replyText = envelope.replyText.trim()
        if (replyText.isEmpty()) {
            return NotificationQuickReplyDecision.Reject(
                NotificationQuickReplyRejection.EMPTY_REPLY
            )
        }
        // The opaque reference is resolved against the supplied candidates. Missing or Ambiguous
        // results return early, and only Exact supplies an AccountId.
        val accountId = when (
            val account = AccountRouteResolutionPolicy.resolve(
                envelope.opaqueAccountRef,
                accountCandidates
            )
        ) {
            AccountRouteResolution.Missing -> return NotificationQuickReplyDecision.Reject(
                NotificationQuickReplyRejection.ACCOUNT_MISSING
            )
            is AccountRouteResolution.Ambiguous -> return NotificationQuickReplyDecision.Reject(
                NotificationQuickReplyRejection.ACCOUNT_AMBIGUOUS
            )
            is AccountRouteResolution.Exact -> account.accountId
        }
        // Checked after account resolution, so account problems are reported even when the outbox
        // is also unavailable.
        if (!durableOutboxAvailable) {
            return NotificationQuickReplyDecision.Reject(
                NotificationQuickReplyRejection.OUTBOX_UNAVAILABLE
            )
        }
        return NotificationQuickReplyDecision.Queue(
            NotificationQuickReplyCommand(
                accountId = accountId,
                conversationId = envelope.conversationId,
                topicId = envelope.topicId,
                replyText = replyText,
                notificationMessageId = envelope.notificationMessageId,
                cmid = envelope.cmid,
                operationId = envelope.operationId,
                messageLocalId = envelope.messageLocalId,
                createdAtMillis = envelope.createdAtMillis
            )
        )
    }
}
