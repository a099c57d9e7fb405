/*
 * Turns epoch-millisecond timestamps into a local calendar day and into localized date and time
 * strings for one locale tag and zone id. The init block checks both values once. Each method then
 * parses them again on every call, and systemDefault takes the JVM's current locale and zone.
 */
package tech.pelmevex.matrixxchat.feature.chat

import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class ChatRenderEnvironment(
    val localeTag: String,
    val timeZoneId: String,
) {
    init {
        require(localeTag.isNotBlank()) { "localeTag must not be blank" }
        // Fails fast on an unknown zone id.
        ZoneId.of(timeZoneId)
    }

    /**
     * Messages sent at 23:30 and at 00:10 the next day, in local time, land in different buckets.
     */
    fun dayBucket(epochMillis: Long): LocalDate = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of(timeZoneId)).toLocalDate()

    fun formatDate(epochMillis: Long): String =
        DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            Locale.forLanguageTag(localeTag),
        ).apply { timeZone = TimeZone.getTimeZone(timeZoneId) }
            .format(Date(epochMillis))

    /**
     * Each call builds a new DateFormat, because DateFormat instances are not thread-safe.
     */
    fun formatTime(epochMillis: Long): String =
        DateFormat.getTimeInstance(
            DateFormat.SHORT,
            Locale.forLanguageTag(localeTag),
        ).apply { timeZone = TimeZone.getTimeZone(timeZoneId) }
            .format(Date(epochMillis))

    companion object {
        fun systemDefault(): ChatRenderEnvironment =
            ChatRenderEnvironment(
                localeTag = Locale.getDefault().toLanguageTag(),
                timeZoneId = ZoneId.systemDefault().id,
            )
    }
}
