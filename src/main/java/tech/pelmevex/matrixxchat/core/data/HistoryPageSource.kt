/*
 * Names the two origins a stored history page can report; Stored defaults to LEGACY.
 */
package tech.pelmevex.matrixxchat.core.data

enum class HistoryPageSource { LEGACY, V2 }
