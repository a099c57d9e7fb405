/*
 * Outcome of one quick-reply dispatch: `Queued` carries the outbox insert flag, and `Rejected`
 * carries the reason the reply was refused.
 */
package tech.pelmevex.matrixxchat.system

import tech.pelmevex.matrixxchat.core.push.NotificationQuickReplyRejection

sealed interface NotificationQuickReplyDispatchResult {
    data class Queued(val inserted: Boolean) : NotificationQuickReplyDispatchResult
    data class Rejected(val reason: NotificationQuickReplyRejection) : NotificationQuickReplyDispatchResult
}
