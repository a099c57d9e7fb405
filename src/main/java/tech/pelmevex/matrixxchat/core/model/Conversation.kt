package tech.pelmevex.matrixxchat.core.model

data class Conversation(
    val chatId: Long,
    val title: String,
    val preview: String,
    val effectiveSortKey: Long,
    val lastActivityAt: Long,
    val draftText: String,
    val draftMode: ComposerDraftMode,
    val draftTargetLocalId: String?,
    val draftTargetMessageId: Long?,
    val draftTargetPreview: String?,
    val draftUpdatedAt: Long?,
    val localActivityAt: Long?,
    val unreadCount: Int,
    val mentionCount: Int,
    val muted: Boolean,
    val joined: Boolean,
    val hasLocalArchive: Boolean,
    val markedUnread: Boolean,
    val hasPinOverride: Boolean,
    val hasMuteOverride: Boolean,
    val hasRemovedThroughBoundary: Boolean,
    val recordingDraft: ComposerRecordingDraft,
) {
    /** The sort key with any local pin override applied; a pinned chat has sort 1. */
    val serverSort: Long get() = effectiveSortKey
    /**
     * Any positive effective sort key counts as pinned; zero or negative means not pinned.
     */
    val pinned: Boolean get() = effectiveSortKey > 0L
    val archived: Boolean get() = hasLocalArchive

    /** Server activity raised by a newer draft or local send, as the list query orders it. */
    val effectiveActivityAt: Long
        get() = maxOf(lastActivityAt, draftUpdatedAt ?: lastActivityAt, localActivityAt ?: lastActivityAt)

    /**
     * Built anew on each read from the flat draft fields; the recording draft is not part of it.
     */
    val composerDraft: ComposerDraft
        get() = ComposerDraft(
            text = draftText,
            mode = draftMode,
            targetLocalId = draftTargetLocalId,
            targetMessageId = draftTargetMessageId,
            targetPreview = draftTargetPreview,
        )
}
