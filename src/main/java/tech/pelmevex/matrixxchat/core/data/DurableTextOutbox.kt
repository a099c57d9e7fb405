/*
 * A contract for putting a text send command into a durable outbox, which returns a receipt.
 */
package tech.pelmevex.matrixxchat.core.data

public interface DurableTextOutbox {
    public suspend fun enqueueText(command: DurableTextOutboxCommand): DurableTextOutboxReceipt
}
