/*
 * Enum of the history intents a request can name; each constant serializes as its snake_case
 * string, so renaming a constant leaves the JSON unchanged.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HistoryIntentDto {
    @SerialName("latest") LATEST,
    @SerialName("older") OLDER,
    @SerialName("newer") NEWER,
    @SerialName("around_unread") AROUND_UNREAD,
    @SerialName("around_message") AROUND_MESSAGE,
    @SerialName("around_date") AROUND_DATE,
}
