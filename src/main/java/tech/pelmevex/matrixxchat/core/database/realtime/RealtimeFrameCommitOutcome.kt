/*
 * Names the two results a frame commit can report.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

enum class RealtimeFrameCommitOutcome {
    APPLIED,
    REPLAYED,
}
