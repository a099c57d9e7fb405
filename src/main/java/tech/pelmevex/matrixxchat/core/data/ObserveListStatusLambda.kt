/*
 * Combines a conversation count with the stored sync phase to build a list status.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity

internal fun observeListStatusLambda(
    count: Int,
    syncState: ConversationSyncStateEntity?,
): ConversationListStatus = ConversationListStatus(
    count,
    when (syncState?.phase) {
        "SNAPSHOT_IN_PROGRESS" ->
            ConversationRemoteBoundary.SNAPSHOT_IN_PROGRESS

        "COMPLETE" ->
            ConversationRemoteBoundary.SYNCHRONIZED

        else -> ConversationRemoteBoundary.UNKNOWN
    },
)
