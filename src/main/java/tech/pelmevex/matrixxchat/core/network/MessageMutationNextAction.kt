/*
 * Next steps MessageMutationContract returns after an ambiguous send or a validated status.
 */
package tech.pelmevex.matrixxchat.core.network

enum class MessageMutationNextAction {
    APPLY_COMMITTED_RECEIPT,
    QUERY_STATUS,
    RETRY_SAME_CMID_WITH_FRESH_SIGNATURE,
    WAIT_AND_QUERY_STATUS,
    FAIL_PERMANENTLY,
    PAUSE_UNTIL_STATUS_CAPABILITY,
}
