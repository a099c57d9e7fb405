/*
 * Pairs a message with a flag telling whether it was inserted.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

public data class IdempotentMessageEnqueue(
	public val message: MessageEntity,
	public val inserted: Boolean,
)
