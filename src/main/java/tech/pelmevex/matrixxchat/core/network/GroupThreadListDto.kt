/*
 * Holds a group's thread list as decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped to properties.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canManageThreads has a default (false), so every other key must be present for decoding to
 * succeed.
 */
@Serializable
data class GroupThreadListDto(
    @SerialName("group_id") val groupId: Long,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("thread_enabled") val threadEnabled: Boolean,
    @SerialName("max_thread_count") val maxThreadCount: Int,
    @SerialName("thread_version") val threadVersion: Long,
    @SerialName("can_manage_threads") val canManageThreads: Boolean = false,
    val threads: List<GroupThreadDto>,
)
