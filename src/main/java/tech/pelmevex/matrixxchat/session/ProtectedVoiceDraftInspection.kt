/*
 * Carries a voice draft's byte count, SHA-256 content digest and waveform values.
 */
package tech.pelmevex.matrixxchat.session

data class ProtectedVoiceDraftInspection(
    val byteCount: Long,
    val contentSha256: String,
    val waveform: List<Int>
)
