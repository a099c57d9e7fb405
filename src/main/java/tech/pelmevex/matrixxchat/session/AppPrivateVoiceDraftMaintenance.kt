/*
 * Cleans up a directory of voice draft files and keeps the finished ones within count and byte
 * quotas. Cleanup first tries to publish each encrypted pending file under its final name. It
 * deletes the pending file when its ID is invalid, a final already exists, or inspection or
 * publishing fails. It then deletes every raw pending file. maintain adds age-based expiry and
 * oldest-first eviction of unprotected drafts, and reports totals, quota status and free-space
 * status; pruneIncompleteFiles runs only the cleanup.
 */
package tech.pelmevex.matrixxchat.session

class AppPrivateVoiceDraftMaintenance(
    private val directory: java.io.File,
    private val publisher: VoiceDraftPublisher,
    private val policy: VoiceDraftQuotaPolicy = VoiceDraftQuotaPolicy(),
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val allocatableBytes: () -> Long = { Long.MAX_VALUE },
    private val atomicPublish: (java.io.File, java.io.File) -> Boolean =
        AndroidAtomicVoiceDraftPublisher::publish,
) {
    fun maintain(protectedDraftIds: Set<String>): VoiceDraftMaintenanceResult {
            if (!directory.exists()) {
                return emptyResult()
            }
            recoverEncryptedPendingFiles()
            pruneRawPendingFiles()
            val protected = protectedDraftIds
                .filterTo(HashSet(), AppPrivateVoiceDraftStorage::isValidDraftId)
            // Drafts last modified at or before nowMillis minus orphanRetentionMillis are deleted
            // unless protected; the directory is listed again afterwards so the totals reflect
            // what remains.
            var drafts = finalFiles()
            val expirationCutoff = nowMillis() - policy.orphanRetentionMillis
            // Unprotected drafts older than the retention window are treated as orphans.
            drafts.asSequence()
                .filter { entry -> entry.draftId !in protected && entry.file.lastModified() <= expirationCutoff }
                .forEach { it.file.delete() }

            drafts = finalFiles()
            // Eviction goes oldest lastModified first, with ties broken by draftId. Protected
            // drafts count toward the totals but are never candidates, so the loop can end with
            // the quota still exceeded. Example: with maxFinalDrafts 3, five unprotected drafts
            // and bytes within the limit, the loop removes the two oldest and returns count 3.
            val evictionCandidates = drafts
                .filterNot { it.draftId in protected }
                .sortedWith(compareBy({ it.file.lastModified() }, { it.draftId }))
                .iterator()
            var count = drafts.size
            var bytes = drafts.sumOf { it.file.length() }
            while (
                (count > policy.maxFinalDrafts || bytes > policy.maxAccountBytes) &&
                evictionCandidates.hasNext()
            ) {
                val candidate = evictionCandidates.next()
                val size = candidate.file.length()
                // Totals drop only when the delete succeeds; a file that cannot be deleted still
                // counts, and the loop moves on to the next candidate.
                if (candidate.file.delete()) {
                    count--
                    bytes = (bytes - size).coerceAtLeast(0L)
                }
            }
            val quotaSatisfied = count <= policy.maxFinalDrafts && bytes <= policy.maxAccountBytes
            return VoiceDraftMaintenanceResult(
                finalDraftCount = count,
                encryptedBytes = bytes,
                withinAccountQuota = quotaSatisfied,
                hasMinimumFreeSpace = hasMinimumFreeSpace(),
            )
    }

    fun pruneIncompleteFiles() {
        if (!directory.exists()) return
        recoverEncryptedPendingFiles()
        pruneRawPendingFiles()
    }

    fun existingFinalDraftIds(): Set<String> = finalFiles().mapTo(HashSet()) { it.draftId }

    private fun recoverEncryptedPendingFiles() {
        directory.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.endsWith(".m4a.aead.pending") }
            ?.forEach { pending ->
                val draftId = AppPrivateVoiceDraftStorage.draftIdFromEncryptedPendingFile(pending)
                if (draftId == null) {
                    pending.delete()
                    return@forEach
                }
                val final = AppPrivateVoiceDraftStorage.finalFile(directory, draftId)
                if (final.exists()) {
                    pending.delete()
                    return@forEach
                }
                // A pending file survives only when inspect returns without throwing and
                // atomicPublish returns true; an exception from either counts as failure and the
                // pending file is deleted.
                val inspected = try {
                    publisher.inspect(pending, draftId)
                    true
                } catch (e: Exception) {
                    false
                }
                val published = inspected && try {
                    atomicPublish(pending, final)
                } catch (e: Exception) {
                    false
                }
                if (!published) {
                    pending.delete()
                }
            }
    }

    // The suffix .m4a.pending does not match .m4a.aead.pending names, so this never touches the
    // encrypted files handled above.
    private fun pruneRawPendingFiles() {
        directory.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.endsWith(".m4a.pending") }
            ?.forEach(java.io.File::delete)
    }

    private fun finalFiles(): List<VoiceDraftFileEntry> =
        directory.listFiles()
            ?.asSequence()
            ?.mapNotNull { file ->
                AppPrivateVoiceDraftStorage.draftIdFromFinalFile(file.takeIf { it.isFile } ?: return@mapNotNull null)
                    ?.let { VoiceDraftFileEntry(file, it) }
            }
            ?.toList()
            ?: emptyList()

    private fun emptyResult(): VoiceDraftMaintenanceResult =
        VoiceDraftMaintenanceResult(
            finalDraftCount = 0,
            encryptedBytes = 0L,
            withinAccountQuota = true,
            hasMinimumFreeSpace = hasMinimumFreeSpace(),
        )

    // Any exception from allocatableBytes counts as too little space; with the default supplier
    // returning Long.MAX_VALUE this is always true.
    private fun hasMinimumFreeSpace(): Boolean =
        runCatching { allocatableBytes() >= policy.minimumFreeBytes }.getOrDefault(false)

    private data class VoiceDraftFileEntry(
        val file: java.io.File,
        val draftId: String,
    )
}
