package tech.pelmevex.matrixxchat.core.database

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.sqlite.SQLiteConnection

// Open delegate of the matrix database. onValidateSchema checks each table against its expected
// layout, in order, and reports the first table that does not match.
class MatrixDatabaseImplCreateOpenDelegate_openDelegateClosure() :
    @Suppress("DEPRECATION", "DeprecatedCallableAddReplaceWith") RoomOpenDelegate(
    version = 2,
    identityHash = "c6a73afd12623aefba55d196d5273320",
    legacyIdentityHash = "20303920f8b3d5aede4e8f2b54d14a97",
) {
    /**
     * Validation stops at the first table whose stored layout differs from the expected one, so a
     * single call reports one mismatch even when several tables differ. Reaching the end means
     * every table listed here matched.
     */
    override suspend fun onValidateSchema(
        connection: SQLiteConnection
    ): ValidationResult {
        // Each column entry reads as name, SQLite type affinity, whether it is NOT NULL, its
        // 1-based position in the primary key (0 for columns outside the key), and a default value
        // expression. Everything in this map must agree with what TableInfo.read finds on disk.
        val _columnsConversations =
            mutableMapOf<String, TableInfo.Column>()
        // chatId is the only column with a primary key position here, so conversations has a
        // single-column key. Other tables point their chatId foreign keys at this column.
        _columnsConversations.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("serverSort", TableInfo.Column("serverSort", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastActivityAt", TableInfo.Column("lastActivityAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftText", TableInfo.Column("draftText", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftMode", TableInfo.Column("draftMode", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        // The three draftTarget columns are nullable while draftText and draftMode are not. A row
        // can therefore carry a draft with no target, but never a null draft mode.
        _columnsConversations.put("draftTargetLocalId", TableInfo.Column("draftTargetLocalId",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftTargetMessageId", TableInfo.Column("draftTargetMessageId",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftTargetPreview", TableInfo.Column("draftTargetPreview",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingState", TableInfo.Column("recordingState", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingDraftId", TableInfo.Column("recordingDraftId", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("recordingElapsedMillis", TableInfo.Column("recordingElapsedMillis",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draftUpdatedAt", TableInfo.Column("draftUpdatedAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("localActivityAt", TableInfo.Column("localActivityAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageLocalId", TableInfo.Column("lastMessageLocalId", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("maxChatIdx", TableInfo.Column("maxChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("readChatIdx", TableInfo.Column("readChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("otherReadIdx", TableInfo.Column("otherReadIdx", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("mentionCount", TableInfo.Column("mentionCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("reactionCount", TableInfo.Column("reactionCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archiveKind", TableInfo.Column("archiveKind", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archiveAtChatIdx", TableInfo.Column("archiveAtChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pinOverrideSort", TableInfo.Column("pinOverrideSort", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("muteOverride", TableInfo.Column("muteOverride", "INTEGER", false,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("removedThroughChatIdx", TableInfo.Column("removedThroughChatIdx",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("sourceRevision", TableInfo.Column("sourceRevision", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set is still compared. If a foreign key exists on disk for conversations, the
        // table fails validation.
        val _foreignKeysConversations = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesConversations = mutableSetOf<TableInfo.Index>()
        // This index is non-unique. Its column order (archived, serverSort, lastActivityAt,
        // chatId) is part of the comparison, so reordering the entity's index columns changes the
        // expected layout.
        _indicesConversations.add(TableInfo.Index("index_conversations_archived_serverSort_lastActivityAt_chatId",
                false, listOf("archived", "serverSort", "lastActivityAt", "chatId"),
                listOf("ASC", "ASC", "ASC", "ASC")))
        // removedThroughChatIdx is nullable but still sits second in this composite index. SQLite
        // keeps rows with NULL in that column in the index.
        _indicesConversations.add(TableInfo.Index("index_conversations_archiveKind_removedThroughChatIdx_serverSort_lastActivityAt_chatId",
                false,
                listOf("archiveKind", "removedThroughChatIdx", "serverSort", "lastActivityAt", "chatId"),
                listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoConversations = TableInfo("conversations", _columnsConversations,
                _foreignKeysConversations, _indicesConversations)
        val _existingConversations = TableInfo.read(connection, "conversations")
        // Comparison goes through TableInfo.equals, which covers the columns, foreign keys and
        // indices declared above. A matching table name alone is not enough.
        if (!_infoConversations.equals(_existingConversations)) {
            // The message names the table and its entity, then prints the expected and found
            // layouts one after the other so they can be compared by eye.
            return ValidationResult(false,
                    """
                        conversations(tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversations + "\n Found:\n" + _existingConversations)
        }
        val _columnsConversationListActions =
            mutableMapOf<String, TableInfo.Column>()
        // actionKey is the primary key, yet operationId is also held unique by
        // index_conversation_list_actions_operationId. Two actions can't share an operation id
        // even with different keys.
        _columnsConversationListActions.put("actionKey", TableInfo.Column("actionKey", "TEXT", true,
                1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("operationId", TableInfo.Column("operationId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("desiredValue", TableInfo.Column("desiredValue",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousPinOverrideSort",
                TableInfo.Column("previousPinOverrideSort", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousMuteOverride",
                TableInfo.Column("previousMuteOverride", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("previousRemovedThroughChatIdx",
                TableInfo.Column("previousRemovedThroughChatIdx", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("attemptCount", TableInfo.Column("attemptCount",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationListActions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationListActions = mutableSetOf<TableInfo.ForeignKey>()
        // The arguments are referenced table, ON DELETE, ON UPDATE, local columns and referenced
        // columns. Deleting a conversation cascades to its list actions, while changing
        // conversations.chatId has no declared action.
        _foreignKeysConversationListActions.add(TableInfo.ForeignKey("conversations", "CASCADE",
                "NO ACTION", listOf("chatId"), listOf("chatId")))
        val _indicesConversationListActions = mutableSetOf<TableInfo.Index>()
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_chatId",
                false, listOf("chatId"), listOf("ASC")))
        // The true flag makes this index unique. Flipping it on the entity without a migration
        // fails validation here.
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_operationId",
                true, listOf("operationId"), listOf("ASC")))
        _indicesConversationListActions.add(TableInfo.Index("index_conversation_list_actions_state_createdAt",
                false, listOf("state", "createdAt"), listOf("ASC", "ASC")))
        val _infoConversationListActions = TableInfo("conversation_list_actions",
                _columnsConversationListActions, _foreignKeysConversationListActions,
                _indicesConversationListActions)
        val _existingConversationListActions = TableInfo.read(connection, "conversation_list_actions")
        if (!_infoConversationListActions.equals(_existingConversationListActions)) {
            return ValidationResult(false,
                    """
                        conversation_list_actions(tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationListActions + "\n Found:\n" + _existingConversationListActions)
        }
        val _columnsConversationSyncStates =
            mutableMapOf<String, TableInfo.Column>()
        // scopeKey alone is the primary key. Each scope has at most one sync state row.
        _columnsConversationSyncStates.put("scopeKey", TableInfo.Column("scopeKey", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("contractVersion", TableInfo.Column("contractVersion",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("includeArchived", TableInfo.Column("includeArchived",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("workspaceId", TableInfo.Column("workspaceId", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("snapshotRevision", TableInfo.Column("snapshotRevision",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("nextSnapshotCursor",
                TableInfo.Column("nextSnapshotCursor", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("changeCursor", TableInfo.Column("changeCursor", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastAppliedSequence",
                TableInfo.Column("lastAppliedSequence", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastWatermark", TableInfo.Column("lastWatermark",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastServerTime", TableInfo.Column("lastServerTime",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastRequestKind", TableInfo.Column("lastRequestKind",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastRequestCursorKey",
                TableInfo.Column("lastRequestCursorKey", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("lastResponseDigest",
                TableInfo.Column("lastResponseDigest", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncStates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationSyncStates = mutableSetOf<TableInfo.ForeignKey>()
        // No indices are expected. Any extra index created on conversation_sync_states by hand or
        // by migration causes a mismatch.
        val _indicesConversationSyncStates = mutableSetOf<TableInfo.Index>()
        val _infoConversationSyncStates = TableInfo("conversation_sync_states",
                _columnsConversationSyncStates, _foreignKeysConversationSyncStates,
                _indicesConversationSyncStates)
        val _existingConversationSyncStates = TableInfo.read(connection,
                "conversation_sync_states")
        if (!_infoConversationSyncStates.equals(_existingConversationSyncStates)) {
            return ValidationResult(false,
                    """
                        conversation_sync_states(tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationSyncStates + "\n Found:\n" + _existingConversationSyncStates)
        }
        // The key is composite: scopeKey at position 1 and chatId at position 2. The same chat can
        // appear once per scope.
        val _columnsConversationSyncMemberships =
            mutableMapOf<String, TableInfo.Column>()
        _columnsConversationSyncMemberships.put("scopeKey", TableInfo.Column("scopeKey", "TEXT",
                true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("chatId", TableInfo.Column("chatId", "INTEGER", true,
                2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("snapshotRevision",
                TableInfo.Column("snapshotRevision", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationSyncMemberships.put("remoteRevision",
                TableInfo.Column("remoteRevision", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationSyncMemberships = mutableSetOf<TableInfo.ForeignKey>()
        // Memberships cascade away with their conversation. The chatId index below backs lookups
        // on this foreign key column.
        _foreignKeysConversationSyncMemberships.add(TableInfo.ForeignKey("conversations", "CASCADE",
                "NO ACTION", listOf("chatId"), listOf("chatId")))
        val _indicesConversationSyncMemberships = mutableSetOf<TableInfo.Index>()
        _indicesConversationSyncMemberships.add(TableInfo.Index("index_conversation_sync_memberships_chatId",
                false, listOf("chatId"), listOf("ASC")))
        val _infoConversationSyncMemberships = TableInfo("conversation_sync_memberships",
                _columnsConversationSyncMemberships, _foreignKeysConversationSyncMemberships,
                _indicesConversationSyncMemberships)
        val _existingConversationSyncMemberships = TableInfo.read(connection,
                "conversation_sync_memberships")
        if (!_infoConversationSyncMemberships.equals(_existingConversationSyncMemberships)) {
            return ValidationResult(false,
                    """
                        conversation_sync_memberships(tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoConversationSyncMemberships + "\n Found:\n" + _existingConversationSyncMemberships)
        }
        val _columnsMessages =
            mutableMapOf<String, TableInfo.Column>()
        // localId, a TEXT column, is the primary key. messageId and cmid are both nullable, so a
        // message row can exist before either is known.
        _columnsMessages.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("cmid", TableInfo.Column("cmid", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatIdx", TableInfo.Column("chatIdx", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localSequence", TableInfo.Column("localSequence", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("payloadDigest", TableInfo.Column("payloadDigest", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverTime", TableInfo.Column("serverTime", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryState", TableInfo.Column("deliveryState", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isOutgoing", TableInfo.Column("isOutgoing", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("recalled", TableInfo.Column("recalled", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesMessages = mutableSetOf<TableInfo.Index>()
        // This index is unique over (chatId, chatIdx). Because chatIdx is nullable and SQLite
        // treats NULLs as distinct in unique indices, several rows in one chat may lack a chatIdx.
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_chatIdx", true, listOf("chatId",
                "chatIdx"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_messageId", false, listOf("messageId"),
                listOf("ASC")))
        // cmid must be unique when present. As with chatIdx, any number of rows may hold NULL.
        _indicesMessages.add(TableInfo.Index("index_messages_cmid", true, listOf("cmid"),
                listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_threadScope_localSequence",
                false, listOf("chatId", "threadScope", "localSequence"), listOf("ASC", "ASC",
                "ASC")))
        val _infoMessages = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
                _indicesMessages)
        val _existingMessages = TableInfo.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
            return ValidationResult(false,
                    """
                        messages(tech.pelmevex.matrixxchat.core.database.entity.MessageEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoMessages + "\n Found:\n" + _existingMessages)
        }
        val _columnsMessageUndoActions =
            mutableMapOf<String, TableInfo.Column>()
        // actionId is the key. presentationId is nullable and separately unique through
        // index_message_undo_actions_presentationId.
        _columnsMessageUndoActions.put("actionId", TableInfo.Column("actionId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("presentationId", TableInfo.Column("presentationId",
                "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("operationId", TableInfo.Column("operationId", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("messageLocalId", TableInfo.Column("messageLocalId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("cmid", TableInfo.Column("cmid", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousOutboxState",
                TableInfo.Column("previousOutboxState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousMessageDeliveryState",
                TableInfo.Column("previousMessageDeliveryState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousAttemptCount",
                TableInfo.Column("previousAttemptCount", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousNextAttemptAt",
                TableInfo.Column("previousNextAttemptAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousLastErrorCode",
                TableInfo.Column("previousLastErrorCode", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousFailureClass",
                TableInfo.Column("previousFailureClass", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousFailurePolicyVersion",
                TableInfo.Column("previousFailurePolicyVersion", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("previousOutboxUpdatedAt",
                TableInfo.Column("previousOutboxUpdatedAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageUndoActions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageUndoActions = mutableSetOf<TableInfo.ForeignKey>()
        // This foreign key maps messageLocalId to messages.localId, a column with a different
        // name. Deleting the message removes its undo actions.
        _foreignKeysMessageUndoActions.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION",
                listOf("messageLocalId"), listOf("localId")))
        // Undo actions also cascade from outbox_operations by operationId. A row is removed when
        // either its message or its operation goes away.
        _foreignKeysMessageUndoActions.add(TableInfo.ForeignKey("outbox_operations", "CASCADE",
                "NO ACTION", listOf("operationId"), listOf("operationId")))
        val _indicesMessageUndoActions = mutableSetOf<TableInfo.Index>()
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_presentationId",
                true, listOf("presentationId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_operationId",
                false, listOf("operationId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_messageLocalId",
                false, listOf("messageLocalId"), listOf("ASC")))
        _indicesMessageUndoActions.add(TableInfo.Index("index_message_undo_actions_chatId_state_expiresAt",
                false, listOf("chatId", "state", "expiresAt"), listOf("ASC", "ASC", "ASC")))
        val _infoMessageUndoActions = TableInfo("message_undo_actions", _columnsMessageUndoActions,
                _foreignKeysMessageUndoActions, _indicesMessageUndoActions)
        val _existingMessageUndoActions = TableInfo.read(connection, "message_undo_actions")
        if (!_infoMessageUndoActions.equals(_existingMessageUndoActions)) {
            return ValidationResult(false,
                    """
                        message_undo_actions(tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoMessageUndoActions + "\n Found:\n" + _existingMessageUndoActions)
        }
        // outbox_operations is checked after message_undo_actions, which references it. Each table
        // is compared on its own, so this order does not depend on the reference.
        val _columnsOutboxOperations =
            mutableMapOf<String, TableInfo.Column>()
        _columnsOutboxOperations.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("cmid", TableInfo.Column("cmid", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("messageLocalId", TableInfo.Column("messageLocalId", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("operationKind", TableInfo.Column("operationKind", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // failureClass and failurePolicyVersion are the only columns in this schema with defaults:
        // 'UNCLASSIFIED' as a quoted SQL string literal and 0 as a number. The stored default text
        // must match these exact expressions.
        _columnsOutboxOperations.put("failureClass", TableInfo.Column("failureClass", "TEXT", true,
                0, "'UNCLASSIFIED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("failurePolicyVersion",
                TableInfo.Column("failurePolicyVersion", "INTEGER", true, 0, "0",
                TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("securityEpoch", TableInfo.Column("securityEpoch", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("routeKind", TableInfo.Column("routeKind", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        // leaseOwner and leaseExpiresAt are both nullable. An operation without a lease leaves
        // both unset.
        _columnsOutboxOperations.put("leaseOwner", TableInfo.Column("leaseOwner", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("leaseExpiresAt", TableInfo.Column("leaseExpiresAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxOperations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxOperations = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesOutboxOperations = mutableSetOf<TableInfo.Index>()
        // Unlike messages.cmid, outbox_operations.cmid is NOT NULL. This unique index allows
        // exactly one operation per cmid.
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_cmid", true,
                listOf("cmid"), listOf("ASC")))
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_state_nextAttemptAt",
                false, listOf("state", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesOutboxOperations.add(TableInfo.Index("index_outbox_operations_chatId_createdAt",
                false, listOf("chatId", "createdAt"), listOf("ASC", "ASC")))
        val _infoOutboxOperations = TableInfo("outbox_operations", _columnsOutboxOperations,
                _foreignKeysOutboxOperations, _indicesOutboxOperations)
        val _existingOutboxOperations = TableInfo.read(connection, "outbox_operations")
        if (!_infoOutboxOperations.equals(_existingOutboxOperations)) {
            return ValidationResult(false,
                    """
                        outbox_operations(tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoOutboxOperations + "\n Found:\n" + _existingOutboxOperations)
        }
        val _columnsHistoryWindows =
            mutableMapOf<String, TableInfo.Column>()
        // The primary key spans chatId, threadScope and streamKind at positions 1 to 3. There is
        // one window per chat, thread scope and stream kind.
        _columnsHistoryWindows.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 2,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("streamKind", TableInfo.Column("streamKind", "TEXT", true, 3,
                null, TableInfo.CREATED_FROM_ENTITY))
        // Both chat index bounds are nullable, so an empty window can exist. The four boundary
        // TEXT columns below are always required.
        _columnsHistoryWindows.put("oldestChatIdx", TableInfo.Column("oldestChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("newestChatIdx", TableInfo.Column("newestChatIdx", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("localOlderBoundary", TableInfo.Column("localOlderBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("localNewerBoundary", TableInfo.Column("localNewerBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("serverOlderBoundary", TableInfo.Column("serverOlderBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("serverNewerBoundary", TableInfo.Column("serverNewerBoundary",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("snapshotHighWatermark",
                TableInfo.Column("snapshotHighWatermark", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("sourceRevision", TableInfo.Column("sourceRevision", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("contractVersion", TableInfo.Column("contractVersion", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("olderCursor", TableInfo.Column("olderCursor", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("newerCursor", TableInfo.Column("newerCursor", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastRequestKey", TableInfo.Column("lastRequestKey", "TEXT",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastResponseDigest", TableInfo.Column("lastResponseDigest",
                "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryWindows.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryWindows = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesHistoryWindows = mutableSetOf<TableInfo.Index>()
        val _infoHistoryWindows = TableInfo("history_windows", _columnsHistoryWindows,
                _foreignKeysHistoryWindows, _indicesHistoryWindows)
        val _existingHistoryWindows = TableInfo.read(connection, "history_windows")
        if (!_infoHistoryWindows.equals(_existingHistoryWindows)) {
            return ValidationResult(false,
                    """
                        history_windows(tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoHistoryWindows + "\n Found:\n" + _existingHistoryWindows)
        }
        val _columnsSyncGaps = mutableMapOf<String, TableInfo.Column>()
        // The five-part key makes the gap range (startIdx, endIdx) part of identity. Two gaps in
        // one stream with different ranges are separate rows.
        _columnsSyncGaps.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("threadScope", TableInfo.Column("threadScope", "TEXT", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("streamKind", TableInfo.Column("streamKind", "TEXT", true, 3, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("startIdx", TableInfo.Column("startIdx", "INTEGER", true, 4, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("endIdx", TableInfo.Column("endIdx", "INTEGER", true, 5, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncGaps.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncGaps = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesSyncGaps = mutableSetOf<TableInfo.Index>()
        _indicesSyncGaps.add(TableInfo.Index("index_sync_gaps_status_nextAttemptAt", false,
                listOf("status", "nextAttemptAt"), listOf("ASC", "ASC")))
        val _infoSyncGaps = TableInfo("sync_gaps", _columnsSyncGaps, _foreignKeysSyncGaps,
                _indicesSyncGaps)
        val _existingSyncGaps = TableInfo.read(connection, "sync_gaps")
        if (!_infoSyncGaps.equals(_existingSyncGaps)) {
            return ValidationResult(false,
                    """
                        sync_gaps(tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoSyncGaps + "\n Found:\n" + _existingSyncGaps)
        }
        val _columnsRealtimeCheckpoints =
            mutableMapOf<String, TableInfo.Column>()
        // Each device has a single checkpoint row.
        _columnsRealtimeCheckpoints.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("protocolVersion", TableInfo.Column("protocolVersion",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("lastReceivedEventId",
                TableInfo.Column("lastReceivedEventId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("lastAckedEventId", TableInfo.Column("lastAckedEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three pendingBoundary columns are nullable, so no pending boundary can be stored as
        // NULLs.
        _columnsRealtimeCheckpoints.put("pendingBoundarySinceEventId",
                TableInfo.Column("pendingBoundarySinceEventId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("pendingBoundaryNextEventId",
                TableInfo.Column("pendingBoundaryNextEventId", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("pendingBoundaryHasMore",
                TableInfo.Column("pendingBoundaryHasMore", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeCheckpoints.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeCheckpoints = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeCheckpoints = mutableSetOf<TableInfo.Index>()
        val _infoRealtimeCheckpoints = TableInfo("realtime_checkpoints",
                _columnsRealtimeCheckpoints, _foreignKeysRealtimeCheckpoints,
                _indicesRealtimeCheckpoints)
        val _existingRealtimeCheckpoints = TableInfo.read(connection, "realtime_checkpoints")
        if (!_infoRealtimeCheckpoints.equals(_existingRealtimeCheckpoints)) {
            return ValidationResult(false,
                    """
                        realtime_checkpoints(tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeCheckpoints + "\n Found:\n" + _existingRealtimeCheckpoints)
        }
        val _columnsRealtimeEvents =
            mutableMapOf<String, TableInfo.Column>()
        // Events are keyed per device by eventId, so the same eventId from two devices is kept
        // twice.
        _columnsRealtimeEvents.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("eventId", TableInfo.Column("eventId", "INTEGER", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("payloadDigest", TableInfo.Column("payloadDigest", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("ackState", TableInfo.Column("ackState", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeEvents.put("ackConfirmedAt", TableInfo.Column("ackConfirmedAt", "INTEGER",
                false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeEvents = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeEvents = mutableSetOf<TableInfo.Index>()
        _indicesRealtimeEvents.add(TableInfo.Index("index_realtime_events_deviceId_ackState_eventId",
                false, listOf("deviceId", "ackState", "eventId"), listOf("ASC", "ASC", "ASC")))
        val _infoRealtimeEvents = TableInfo("realtime_events", _columnsRealtimeEvents,
                _foreignKeysRealtimeEvents, _indicesRealtimeEvents)
        val _existingRealtimeEvents = TableInfo.read(connection, "realtime_events")
        if (!_infoRealtimeEvents.equals(_existingRealtimeEvents)) {
            return ValidationResult(false,
                    """
                        realtime_events(tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeEvents + "\n Found:\n" + _existingRealtimeEvents)
        }
        val _columnsRealtimeBackfills =
            mutableMapOf<String, TableInfo.Column>()
        // The backfill key is four columns wide and includes reason. The same event and chat can
        // be queued once for each reason.
        _columnsRealtimeBackfills.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("eventId", TableInfo.Column("eventId", "INTEGER", true, 2,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 3, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("reason", TableInfo.Column("reason", "TEXT", true, 4, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("parentScopeId", TableInfo.Column("parentScopeId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("itemScopeId", TableInfo.Column("itemScopeId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRealtimeBackfills.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRealtimeBackfills = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRealtimeBackfills = mutableSetOf<TableInfo.Index>()
        _indicesRealtimeBackfills.add(TableInfo.Index("index_realtime_backfills_state_nextAttemptAt",
                false, listOf("state", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesRealtimeBackfills.add(TableInfo.Index("index_realtime_backfills_chatId", false,
                listOf("chatId"), listOf("ASC")))
        val _infoRealtimeBackfills = TableInfo("realtime_backfills", _columnsRealtimeBackfills,
                _foreignKeysRealtimeBackfills, _indicesRealtimeBackfills)
        val _existingRealtimeBackfills = TableInfo.read(connection, "realtime_backfills")
        if (!_infoRealtimeBackfills.equals(_existingRealtimeBackfills)) {
            return ValidationResult(false,
                    """
                        realtime_backfills(tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoRealtimeBackfills + "\n Found:\n" + _existingRealtimeBackfills)
        }
        val _columnsGroupMessageReadStates =
            mutableMapOf<String, TableInfo.Column>()
        // The key is (chatId, messageId) at positions 1 and 2. groupId has position 0 and is not
        // part of it, but leads the secondary index used for group lookups.
        _columnsGroupMessageReadStates.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("groupId", TableInfo.Column("groupId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("messageId", TableInfo.Column("messageId", "INTEGER",
                true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("readCount", TableInfo.Column("readCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("totalCount", TableInfo.Column("totalCount", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("sourceEventId", TableInfo.Column("sourceEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadStates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReadStates = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupMessageReadStates = mutableSetOf<TableInfo.Index>()
        _indicesGroupMessageReadStates.add(TableInfo.Index("index_group_message_read_states_groupId_messageId",
                false, listOf("groupId", "messageId"), listOf("ASC", "ASC")))
        val _infoGroupMessageReadStates = TableInfo("group_message_read_states",
                _columnsGroupMessageReadStates, _foreignKeysGroupMessageReadStates,
                _indicesGroupMessageReadStates)
        val _existingGroupMessageReadStates = TableInfo.read(connection,
                "group_message_read_states")
        if (!_infoGroupMessageReadStates.equals(_existingGroupMessageReadStates)) {
            return ValidationResult(false,
                    """
                        group_message_read_states(tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupMessageReadStates + "\n Found:\n" + _existingGroupMessageReadStates)
        }
        val _columnsGroupMessageReadMembers =
            mutableMapOf<String, TableInfo.Column>()
        // The key is (chatId, messageId, userId). groupId again is outside the key and appears
        // only in the index.
        _columnsGroupMessageReadMembers.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupId", TableInfo.Column("groupId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("messageId", TableInfo.Column("messageId", "INTEGER",
                true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("userId", TableInfo.Column("userId", "INTEGER", true, 3,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("userName", TableInfo.Column("userName", "TEXT", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupAlias", TableInfo.Column("groupAlias", "TEXT", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("groupNickname", TableInfo.Column("groupNickname",
                "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("iconGaussian", TableInfo.Column("iconGaussian", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("read", TableInfo.Column("read", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        // readAt is nullable while read is NOT NULL. A member can be recorded as unread with no
        // read time.
        _columnsGroupMessageReadMembers.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("sourceEventId", TableInfo.Column("sourceEventId",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadMembers.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReadMembers = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupMessageReadMembers = mutableSetOf<TableInfo.Index>()
        _indicesGroupMessageReadMembers.add(TableInfo.Index("index_group_message_read_members_groupId_messageId_read",
                false, listOf("groupId", "messageId", "read"), listOf("ASC", "ASC", "ASC")))
        val _infoGroupMessageReadMembers = TableInfo("group_message_read_members",
                _columnsGroupMessageReadMembers, _foreignKeysGroupMessageReadMembers,
                _indicesGroupMessageReadMembers)
        val _existingGroupMessageReadMembers = TableInfo.read(connection,
                "group_message_read_members")
        if (!_infoGroupMessageReadMembers.equals(_existingGroupMessageReadMembers)) {
            return ValidationResult(false,
                    """
                        group_message_read_members(tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupMessageReadMembers + "\n Found:\n" + _existingGroupMessageReadMembers)
        }
        val _columnsGroupThreadSettings =
            mutableMapOf<String, TableInfo.Column>()
        // groupId alone is the key, so a group has one settings row. chatId is a plain column
        // here.
        _columnsGroupThreadSettings.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 1,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("maxThreadCount", TableInfo.Column("maxThreadCount",
                "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("threadVersion", TableInfo.Column("threadVersion", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("canManageThreads",
                TableInfo.Column("canManageThreads", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("sourceEventId", TableInfo.Column("sourceEventId", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreadSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupThreadSettings = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupThreadSettings = mutableSetOf<TableInfo.Index>()
        val _infoGroupThreadSettings = TableInfo("group_thread_settings",
                _columnsGroupThreadSettings, _foreignKeysGroupThreadSettings,
                _indicesGroupThreadSettings)
        val _existingGroupThreadSettings = TableInfo.read(connection, "group_thread_settings")
        if (!_infoGroupThreadSettings.equals(_existingGroupThreadSettings)) {
            return ValidationResult(false,
                    """
                        group_thread_settings(tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupThreadSettings + "\n Found:\n" + _existingGroupThreadSettings)
        }
        val _columnsGroupThreads = mutableMapOf<String, TableInfo.Column>()
        // Threads are keyed by (groupId, threadId). chatId is indexed separately below.
        _columnsGroupThreads.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 1, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("threadId", TableInfo.Column("threadId", "INTEGER", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("chatId", TableInfo.Column("chatId", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("iconColor", TableInfo.Column("iconColor", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        // status is INTEGER in group_threads, while status in sync_gaps is TEXT. The affinity of
        // each is compared as written.
        _columnsGroupThreads.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("creatorId", TableInfo.Column("creatorId", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("messageCount", TableInfo.Column("messageCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("lastMessageTime", TableInfo.Column("lastMessageTime", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("latestChatIdx", TableInfo.Column("latestChatIdx", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("mentionedCount", TableInfo.Column("mentionedCount", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("muteUntil", TableInfo.Column("muteUntil", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("readChatIdx", TableInfo.Column("readChatIdx", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0,
                null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("threadVersion", TableInfo.Column("threadVersion", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("snapshotVersion", TableInfo.Column("snapshotVersion", "INTEGER",
                true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupThreads.put("sourceEventId", TableInfo.Column("sourceEventId", "INTEGER", true,
                0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupThreads = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGroupThreads = mutableSetOf<TableInfo.Index>()
        _indicesGroupThreads.add(TableInfo.Index("index_group_threads_chatId", false,
                listOf("chatId"), listOf("ASC")))
        // Column order (groupId, pinned, sortOrder, threadId) is part of the expected index and
        // must match the entity's declaration.
        _indicesGroupThreads.add(TableInfo.Index("index_group_threads_groupId_pinned_sortOrder_threadId",
                false, listOf("groupId", "pinned", "sortOrder", "threadId"), listOf("ASC", "ASC",
                "ASC", "ASC")))
        val _infoGroupThreads = TableInfo("group_threads", _columnsGroupThreads,
                _foreignKeysGroupThreads, _indicesGroupThreads)
        val _existingGroupThreads = TableInfo.read(connection, "group_threads")
        if (!_infoGroupThreads.equals(_existingGroupThreads)) {
            return ValidationResult(false,
                    """
                        group_threads(tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity).
                         Expected:
                        """.trimIndent() + "\n" + _infoGroupThreads + "\n Found:\n" + _existingGroupThreads)
        }
        // The null message means success carries no detail text.
        return ValidationResult(true, null)
    }
}
