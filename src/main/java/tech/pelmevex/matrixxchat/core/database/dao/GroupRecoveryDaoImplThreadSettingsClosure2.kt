/*
 * Fetches at most one thread-settings row for a group id and maps it to a
 * GroupThreadSettingsEntity, or returns null when nothing matches. Only one placeholder is bound;
 * the eight named columns are resolved first, then one step reads the first row if there is one.
 * The enabled and canManageThreads flags come from integer columns where any nonzero value means
 * true, and the statement is closed in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity

internal class GroupRecoveryDaoImplThreadSettingsClosure2(
    private val _sql: String,
    private val groupId: Long,
) : suspend (SQLiteConnection) -> GroupThreadSettingsEntity? {
    override suspend fun invoke(connection: SQLiteConnection): GroupThreadSettingsEntity? {
        val _stmt = connection.prepare(_sql)
        // With a single placeholder the index stays at 1; the SQL text must contain exactly one
        // parameter.
        var _argIndex = 1
        try {
            _stmt.bindLong(_argIndex, groupId)
            // A missing column name throws here, before stepping, and the finally block still
            // closes the statement.
            val _columnIndexOfGroupId = getColumnIndexOrThrow(_stmt, "groupId")
            val _columnIndexOfChatId = getColumnIndexOrThrow(_stmt, "chatId")
            val _columnIndexOfEnabled = getColumnIndexOrThrow(_stmt, "enabled")
            val _columnIndexOfMaxThreadCount = getColumnIndexOrThrow(_stmt, "maxThreadCount")
            val _columnIndexOfThreadVersion = getColumnIndexOrThrow(_stmt, "threadVersion")
            val _columnIndexOfCanManageThreads = getColumnIndexOrThrow(_stmt, "canManageThreads")
            val _columnIndexOfSourceEventId = getColumnIndexOrThrow(_stmt, "sourceEventId")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
            val _result: GroupThreadSettingsEntity?
            if (_stmt.step()) {
                val _tmpGroupId: Long
                _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
                val _tmpChatId: Long
                _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
                val _tmpEnabled: Boolean
                val _tmp: Int
                // Nonzero means true, so a stored 1 or -1 both give enabled = true.
                _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
                _tmpEnabled = _tmp != 0
                val _tmpMaxThreadCount: Int
                // Narrowing keeps only the low 32 bits, so values outside the Int range wrap
                // instead of failing.
                _tmpMaxThreadCount = _stmt.getLong(_columnIndexOfMaxThreadCount).toInt()
                val _tmpThreadVersion: Long
                // Unlike maxThreadCount, the version is kept as a full Long with no narrowing.
                _tmpThreadVersion = _stmt.getLong(_columnIndexOfThreadVersion)
                val _tmpCanManageThreads: Boolean
                val _tmp_1: Int
                _tmp_1 = _stmt.getLong(_columnIndexOfCanManageThreads).toInt()
                _tmpCanManageThreads = _tmp_1 != 0
                val _tmpSourceEventId: Long
                _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                _result =
                    GroupThreadSettingsEntity(_tmpGroupId,_tmpChatId,_tmpEnabled,_tmpMaxThreadCount,_tmpThreadVersion,_tmpCanManageThreads,_tmpSourceEventId,_tmpUpdatedAt)
            } else {
                // No matching group row gives null rather than an entity with default settings.
                _result = null
            }
            return _result
        } finally {
            _stmt.close()
        }
    }
}
