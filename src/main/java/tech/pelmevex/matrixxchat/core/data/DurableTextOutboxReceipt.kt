/*
 * The result of enqueueing durable text: the resulting message, its operation id, its cmid and an
 * inserted flag.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.Message

public data class DurableTextOutboxReceipt(
    val message: Message,
    val operationId: String,
    val cmid: String,
    val inserted: Boolean,
)
