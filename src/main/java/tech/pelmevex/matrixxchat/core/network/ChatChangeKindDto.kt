/*
 * Two chat change kinds, written and read under the serial names upsert and tombstone.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatChangeKindDto {
    @SerialName("upsert")
    UPSERT,

    @SerialName("tombstone")
    TOMBSTONE,
}
