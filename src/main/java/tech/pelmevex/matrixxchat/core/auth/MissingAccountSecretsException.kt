/*
 * Thrown when the vault holds no secrets for the account during enrollment.
 */
package tech.pelmevex.matrixxchat.core.auth

class MissingAccountSecretsException : IllegalStateException(
    "Protected account secrets are unavailable",
)
