/*
 * Two replay policies for signed requests: repeatable reads and consuming writes.
 */
package tech.pelmevex.matrixxchat.core.network

enum class SignatureReplayPolicy {
    REPEATABLE_READ,
    CONSUMING_WRITE,
}
