/*
 * Security exception thrown when the server's account info reports another account id or a uid
 * that is not positive.
 */
package tech.pelmevex.matrixxchat.core.auth

class AccountIdentityMismatchException : SecurityException(
    "Authenticated account identity does not match"
)
