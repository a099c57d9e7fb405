/*
 * Extends IllegalStateException, so handlers that catch that type also catch history sync
 * failures.
 */
package tech.pelmevex.matrixxchat.core.database.history

class HistorySyncStateException(message: String) : IllegalStateException(message)
