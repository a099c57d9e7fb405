/*
 * Enumerates the three external intent actions this package distinguishes.
 */
package tech.pelmevex.matrixxchat.core.session

public enum class ExternalIntentAction {
    VIEW,
    SEND,
    SEND_MULTIPLE
}
