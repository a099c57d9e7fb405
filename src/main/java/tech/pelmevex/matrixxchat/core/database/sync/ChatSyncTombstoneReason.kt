/*
 * The reasons a ChatChangeMutation may give in its tombstoneReason field.
 */
package tech.pelmevex.matrixxchat.core.database.sync

enum class ChatSyncTombstoneReason {
    USER_HIDDEN,
    ACCESS_REVOKED,
    GROUP_EXPIRED,
    DELETED,
    FILTER_MISMATCH
}
