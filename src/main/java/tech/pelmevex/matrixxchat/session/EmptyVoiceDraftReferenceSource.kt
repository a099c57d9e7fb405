package tech.pelmevex.matrixxchat.session

/** Reference source that reports no protected draft ids. */
object EmptyVoiceDraftReferenceSource : VoiceDraftReferenceSource {
    /**
     * Nothing is protected, so every draft is treated as unreferenced.
     */
    override suspend fun protectedDraftIds(): Set<String> = emptySet()
}
