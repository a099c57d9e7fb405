/*
 * Room stores each message as one row of the "messages" table, keyed by the string localId, with
 * indices for ordered reads per chat and thread and for lookups by cmid, messageId and
 * payloadDigest.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique chatId and localSequence index rejects a second row in one chat with the same
 * localSequence.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(value = ["chatId", "localSequence"], unique = true),
        Index(value = ["chatId", "threadScope", "localSequence"]),
        Index(value = ["cmid"]),
        Index(value = ["messageId"]),
        Index(value = ["payloadDigest"])
    ]
)
/**
 * messageId, cmid, chatIdx, serverTime and editedAt default to null.
 */
data class MessageEntity(
    @PrimaryKey val localId: String,
    val messageId: Long? = null,
    val cmid: String? = null,
    val chatId: Long,
    val chatIdx: Long? = null,
    val localSequence: Long,
    val senderId: Long,
    val type: String,
    val text: String,
    val payloadDigest: String,
    val serverTime: Long? = null,
    val createdAt: Long,
    val deliveryState: String,
    val threadScope: String = "",
    val isOutgoing: Boolean,
    val editedAt: Long? = null,
    val recalled: Boolean = false
)
