/*
 * Carries the draft count, the encrypted size and the results of both space checks.
 */
package tech.pelmevex.matrixxchat.session

data class VoiceDraftMaintenanceResult(
    val finalDraftCount: Int,
    val encryptedBytes: Long,
    val withinAccountQuota: Boolean,
    val hasMinimumFreeSpace: Boolean
) {
    /**
     * True only when both space checks pass.
     */
    val recordingAllowed: Boolean
        get() = withinAccountQuota && hasMinimumFreeSpace
}
