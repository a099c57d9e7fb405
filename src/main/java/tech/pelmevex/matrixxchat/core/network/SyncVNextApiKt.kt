/*
 * Version labels for the chat list, chat changes and history sync contracts.
 */
@file:JvmName("SyncVNextApiKt")

package tech.pelmevex.matrixxchat.core.network

const val CHAT_LIST_CONTRACT_VERSION = "chat-list-v3"

const val CHAT_CHANGES_CONTRACT_VERSION = "chat-changes-v1"

const val HISTORY_CONTRACT_VERSION = "history-v2"
