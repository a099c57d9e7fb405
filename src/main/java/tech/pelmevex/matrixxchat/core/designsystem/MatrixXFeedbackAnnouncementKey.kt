package tech.pelmevex.matrixxchat.core.designsystem

/**
 * What the feedback host announces; each key has its strings in SystemAccessibleFeedbackHost.
 */
public enum class MatrixXFeedbackAnnouncementKey {
    /**
     * The only key, so the host announces nothing else.
     */
    ACTION_UNDONE,
}
