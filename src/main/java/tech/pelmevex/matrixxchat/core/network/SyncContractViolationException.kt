/*
 * A sync-contract failure typed as IOException, so IOException handlers catch it too.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

class SyncContractViolationException(message: String) : IOException(message)
