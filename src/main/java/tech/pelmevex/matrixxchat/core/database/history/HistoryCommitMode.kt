/*
 * Lists the four modes a history page commit can carry in its mode field.
 */
package tech.pelmevex.matrixxchat.core.database.history

enum class HistoryCommitMode {
    LATEST,
    OLDER,
    NEWER,
    AROUND,
}
