/*
 * Lists the three states a refresh slot can be in.
 */
package tech.pelmevex.matrixxchat.core.session

enum class RefreshTokenState {
    READY,
    CONSUMING,
    REAUTHENTICATION_REQUIRED,
}
