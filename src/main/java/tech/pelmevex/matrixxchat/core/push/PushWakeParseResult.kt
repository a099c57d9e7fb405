/*
 * Outcome of parsing push data: either an accepted hint or a rejection reason.
 */
package tech.pelmevex.matrixxchat.core.push

sealed interface PushWakeParseResult {
    data class Accepted(val hint: PushWakeHint) : PushWakeParseResult
    data class Rejected(val reason: PushWakeRejectionReason) : PushWakeParseResult
}
