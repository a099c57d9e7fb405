/*
 * Holds the storage limits for voice drafts, which are checked when the object is built.
 */
package tech.pelmevex.matrixxchat.session

data class VoiceDraftQuotaPolicy(
    val maxAccountBytes: Long = 256L * 1024L * 1024L,
    val maxFinalDrafts: Int = 64,
    val orphanRetentionMillis: Long = 7L * 24L * 60L * 60L * 1000L,
    val minimumFreeBytes: Long = 64L * 1024L * 1024L
) {
    /**
     * Both maxima must be above zero, while zero retention and zero free space are accepted.
     */
    init {
        require(maxAccountBytes > 0)
        require(maxFinalDrafts > 0)
        require(orphanRetentionMillis >= 0)
        require(minimumFreeBytes >= 0)
    }
}
