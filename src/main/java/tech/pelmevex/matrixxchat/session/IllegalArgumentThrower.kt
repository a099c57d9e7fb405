/*
 * Throws an IllegalArgumentException with no message for any receiver.
 */
package tech.pelmevex.matrixxchat.session

internal fun Any.throwIllegalArgument(): Nothing =
    throw IllegalArgumentException()
