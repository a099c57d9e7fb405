/*
 * Names the two token families that a refresh result can report.
 */
package tech.pelmevex.matrixxchat.core.network

internal enum class SessionTokenFamily {
    APPLICATION,
    IM,
}
