/*
 * An IOException for vault failures; it always carries a non-null cause.
 */
package tech.pelmevex.matrixxchat.core.session

import java.io.IOException

class AccountSecretVaultException(message: String, cause: Throwable) : IOException(message, cause)
