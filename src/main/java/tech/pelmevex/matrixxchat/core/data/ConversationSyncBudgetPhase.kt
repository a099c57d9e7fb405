/*
 * Declares three conversation sync budget phases: snapshot, changes and snapshot restart.
 */
package tech.pelmevex.matrixxchat.core.data

enum class ConversationSyncBudgetPhase { SNAPSHOT, CHANGES, SNAPSHOT_RESTART }
