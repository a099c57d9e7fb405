/*
 * Serializable set of owners to which a request can be attributed.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class RequestOwner {
    SCREEN,
    ACCOUNT_SYNC,
    OUTBOX,
    MEDIA_TRANSFER,
    PUSH_RECOVERY,
}
