/*
 * Suspending source of the draft ids reported as protected.
 */
package tech.pelmevex.matrixxchat.session

interface VoiceDraftReferenceSource {
    suspend fun protectedDraftIds(): Set<String>
}
