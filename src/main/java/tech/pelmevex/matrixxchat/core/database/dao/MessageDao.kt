/*
 * Declares Room queries on the messages table, each filtered by chat id and thread scope, with
 * thread scope defaulting to an empty string. A row with a null chatIdx counts as pending, and any
 * other row counts as confirmed. Confirmed results are ordered by chatIdx, then createdAt, then
 * localId, so ties resolve the same way on every read. Flow methods emit a new list whenever the
 * table changes, while the suspend methods return a single snapshot for paging forward or backward
 * from an exclusive chatIdx.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

@Dao
public interface MessageDao {
	/**
	 * With REPLACE, a row that clashes on its key is deleted and the new entity is written in
	 * full, so no old field values carry over.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	public suspend fun upsert(items: List<MessageEntity>)

	/**
	 * A NULL bound means that side of the window is open.
	 */
	@Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId AND threadScope = :threadScope AND chatIdx IS NOT NULL
          AND (:oldestChatIdx IS NULL OR chatIdx >= :oldestChatIdx)
          AND (:newestChatIdx IS NULL OR chatIdx <= :newestChatIdx)
        ORDER BY chatIdx ASC, createdAt ASC, localId ASC
    """)
	/**
	 * Both bounds are inclusive; for example, oldest 10 and newest null returns every confirmed
	 * message with chatIdx 10 or higher.
	 */
	public fun observeConfirmedWindow(
		chatId: Long,
		threadScope: String = "",
		oldestChatIdx: Long? = null,
		newestChatIdx: Long? = null,
	): Flow<List<MessageEntity>>

	@Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId AND threadScope = :threadScope AND chatIdx IS NULL
        ORDER BY createdAt ASC, localId ASC
    """)
	/**
	 * Pending rows have no chatIdx yet, so they are ordered by creation time, with localId
	 * breaking ties.
	 */
	public fun observePending(chatId: Long, threadScope: String = ""): Flow<List<MessageEntity>>

	/**
	 * The inner query takes the newest rows in descending order and the outer query flips them
	 * back to ascending, so limit 50 yields the last 50 confirmed messages, oldest first.
	 */
	@Query("""
        SELECT * FROM (
            SELECT * FROM messages
            WHERE chatId = :chatId AND threadScope = :threadScope AND chatIdx IS NOT NULL
            ORDER BY chatIdx DESC, createdAt DESC, localId DESC
            LIMIT :limit
        )
        ORDER BY chatIdx ASC, createdAt ASC, localId ASC
    """)
	public fun observeLatestConfirmed(
		chatId: Long,
		threadScope: String = "",
		limit: Int = 50,
	): Flow<List<MessageEntity>>

	/**
	 * Only outgoing rows strictly after afterChatIdx are returned, and a null afterChatIdx starts
	 * from the earliest row; the limit keeps the oldest matches.
	 */
	@Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId AND threadScope = :threadScope
          AND chatIdx IS NOT NULL
          AND isOutgoing = 1
          AND (:afterChatIdx IS NULL OR chatIdx > :afterChatIdx)
        ORDER BY chatIdx ASC, createdAt ASC, localId ASC
        LIMIT :limit
    """)
	public fun observeConfirmedOutgoingAfter(
		chatId: Long,
		afterChatIdx: Long?,
		threadScope: String = "",
		limit: Int = 50,
	): Flow<List<MessageEntity>>

	/**
	 * The bound is strict, so passing the newest chatIdx already held pages forward without
	 * repeating it; unlike observeConfirmedOutgoingAfter, it cannot be null.
	 */
	@Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId
          AND threadScope = :threadScope
          AND chatIdx IS NOT NULL
          AND chatIdx > :afterChatIdx
        ORDER BY chatIdx ASC, createdAt ASC, localId ASC
        LIMIT :limit
    """)
	public suspend fun confirmedAfter(
		chatId: Long,
		afterChatIdx: Long,
		threadScope: String = "",
		limit: Int = 50,
	): List<MessageEntity>

	/**
	 * Mirrors confirmedAfter in reverse: for example, beforeChatIdx 100 with limit 50 returns up
	 * to the 50 rows closest below 100, sorted ascending.
	 */
	@Query("""
        SELECT * FROM (
            SELECT * FROM messages
            WHERE chatId = :chatId
              AND threadScope = :threadScope
              AND chatIdx IS NOT NULL
              AND chatIdx < :beforeChatIdx
            ORDER BY chatIdx DESC, createdAt DESC, localId DESC
            LIMIT :limit
        )
        ORDER BY chatIdx ASC, createdAt ASC, localId ASC
    """)
	public suspend fun confirmedBefore(
		chatId: Long,
		beforeChatIdx: Long,
		threadScope: String = "",
		limit: Int = 50,
	): List<MessageEntity>

}
