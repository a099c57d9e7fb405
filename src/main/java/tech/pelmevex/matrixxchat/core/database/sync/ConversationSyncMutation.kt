package tech.pelmevex.matrixxchat.core.database.sync

/** Request cursor key used for the first page, whose cursor is null. */
private const val INITIAL_SNAPSHOT_CURSOR_KEY = "<initial>"

/**
 * A null first-page cursor maps to a fixed key, so every request has a non-null key.
 */
fun chatSyncRequestCursorKey(cursor: String?): String = cursor ?: INITIAL_SNAPSHOT_CURSOR_KEY
