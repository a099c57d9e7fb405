/*
 * Carries a device's hex signature with its id and millisecond timestamp; toString hides the
 * signature from logs.
 */
package tech.pelmevex.matrixxchat.core.network

data class StoredDeviceSignature(
    val deviceId: String,
    val timestampMillis: Long,
    val signatureHex: String,
) {
    override fun toString(): String =
        "StoredDeviceSignature(deviceId=$deviceId, timestampMillis=$timestampMillis, signatureHex=REDACTED)"
}
