/*
 * Reports a failure to persist group recovery data; as an IllegalStateException subtype, it takes
 * only a message and no cause.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

class GroupRecoveryPersistenceException(
    message: String
) : IllegalStateException(message)
