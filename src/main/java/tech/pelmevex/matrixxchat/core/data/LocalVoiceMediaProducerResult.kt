/*
 * Models a voice preparation outcome as either a validated staged file or a failure. Prepared
 * checks every field at construction, so a bad value throws IllegalArgumentException instead of
 * yielding an instance; the limits live in the companion.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationFailure

public sealed interface LocalVoiceMediaProducerResult {
    public data class Prepared(
        public val stagingKey: String,
        public val byteCount: Long,
        public val contentSha256: String,
        public val mimeType: String,
    ) : LocalVoiceMediaProducerResult {
        init {
            require(STAGING_KEY_PATTERN.matches(stagingKey)) { "Voice media staging key is invalid" }
            // Zero-byte media is rejected; 134217728 bytes (128 MiB) is the largest accepted
            // count.
            require(byteCount in 1..MAX_MEDIA_BYTES) { "Voice media byte count is invalid" }
            require(SHA256_PATTERN.matches(contentSha256)) { "Voice media digest is invalid" }
            require(mimeType in SUPPORTED_MIME_TYPES) { "Voice media MIME type is not allowed" }
        }
    }

    public data class Failed(val failure: VoiceMediaPreparationFailure) : LocalVoiceMediaProducerResult

    public companion object {
        public const val MAX_MEDIA_BYTES: Long = 128L * 1024L * 1024L
        /**
         * Whole-string match of 1 to 160 letters, digits, colons, underscores or hyphens.
         */
        public val STAGING_KEY_PATTERN: Regex = Regex("[A-Za-z0-9:_-]{1,160}")
        public val SHA256_PATTERN: Regex = Regex("[a-f0-9]{64}")
        public val SUPPORTED_MIME_TYPES: Set<String> = setOf("audio/mp4", "audio/ogg", "audio/webm")
    }
}
