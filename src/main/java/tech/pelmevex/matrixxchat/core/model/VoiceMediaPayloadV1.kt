/*
 * Holds a voice draft id and a duration, checks both whenever an instance is built, and turns them
 * into one JSON string with a fixed key order; decodeOrNull accepts a string only if it matches
 * that exact shape and encodes back to the same text.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlin.text.Regex

data class VoiceMediaPayloadV1(
    val localDraftId: String,
    val durationMillis: Long,
) {
    init {
        // The draft id must be 1 to 80 letters, digits, underscores or hyphens, so encode can put
        // it between quotes without escaping anything.
        require(localDraftId.length <= MAX_DRAFT_ID_LENGTH &&
            DRAFT_ID_PATTERN.matches(localDraftId)) {
            "Voice media draft id is invalid"
        }
        require(durationMillis in 0..MAX_DURATION_MILLIS) {
            "Voice media duration is invalid"
        }
    }

    fun encode(): String {
        return """{"duration_ms":$durationMillis,"local_draft_id":"$localDraftId","payload_version":1}"""
    }

    companion object {
        private const val MAX_DRAFT_ID_LENGTH = 80
        /**
         * This is one day, or 86,400,000 ms.
         */
        private const val MAX_DURATION_MILLIS = 24L * 60L * 60L * 1000L
        private val DRAFT_ID_PATTERN = Regex("[A-Za-z0-9_-]+")
        /**
         * The duration may have up to 11 digits and no leading zero, so a value such as
         * 90000000000 still matches here and is then rejected by init.
         */
        private val PAYLOAD_PATTERN = Regex(
            """\{"duration_ms":(0|[1-9][0-9]{0,10}),"local_draft_id":"([A-Za-z0-9_-]{1,80})","payload_version":1\}""",
        )

        fun decodeOrNull(value: String): VoiceMediaPayloadV1? {
            val match = PAYLOAD_PATTERN.matchEntire(value) ?: return null
            val duration = match.groupValues[1].toLongOrNull() ?: return null
            // If init throws, as it does for a duration over the one-day limit, runCatching
            // catches it and decodeOrNull returns null.
            val decoded = runCatching {
                VoiceMediaPayloadV1(match.groupValues[2], duration)
            }.getOrNull() ?: return null
            return decoded.takeIf { it.encode() == value }
        }
    }
}
