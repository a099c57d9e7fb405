/*
 * Holds a group's thread settings as an immutable value, compared and copied by all eight fields.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class GroupThreadSettingsEntity(
    val groupId: Long,
    val chatId: Long,
    val enabled: Boolean,
    val maxThreadCount: Int,
    val threadVersion: Long,
    val canManageThreads: Boolean,
    val sourceEventId: Long,
    val updatedAt: Long,
)
