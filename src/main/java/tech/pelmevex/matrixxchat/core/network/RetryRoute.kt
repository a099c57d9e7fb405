/*
 * Request kinds, each with its own attempt budget and base backoff delay in RetryPolicy.
 */
package tech.pelmevex.matrixxchat.core.network

enum class RetryRoute { INTERACTIVE_READ, OUTBOX_IDEMPOTENT, MEDIA_TRANSFER }
