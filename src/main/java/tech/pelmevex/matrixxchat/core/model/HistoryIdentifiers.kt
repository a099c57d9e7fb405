/*
 * Names for the ID and time values history code passes around.
 */
package tech.pelmevex.matrixxchat.core.model

typealias ChatId = Long
typealias ChatIdx = Long
typealias RootId = String
typealias MessageId = Long
typealias ServerTime = Long
