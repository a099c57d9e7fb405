/*
 * Subclass of IllegalStateException carrying only a message, so handlers for that type also catch
 * it.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

class RealtimePersistenceException(message: String) : IllegalStateException(message)
