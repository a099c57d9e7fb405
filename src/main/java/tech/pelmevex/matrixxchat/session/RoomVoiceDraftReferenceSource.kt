/*
 * Builds the set of draft ids that are still referenced. The first source is recording draft ids
 * from conversations that pass the draft-id check. The second is local draft ids from retained
 * voice payloads that decode. The set removes any id that appears in both sources.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPayloadV1

/** Collects draft ids still referenced by recording conversations or retained voice messages. */
class RoomVoiceDraftReferenceSource(
    private val conversationDao: ConversationListDao,
    private val messageWriteDao: MessageWriteDao,
) : VoiceDraftReferenceSource {
    override suspend fun protectedDraftIds(): Set<String> = buildSet {
        conversationDao.recordingDraftIds()
            .filter { AppPrivateVoiceDraftStorage.isValidDraftId(it) }
            .forEach(::add)
        // Payloads that fail to decode are skipped. Ids taken from decoded payloads are not passed
        // through isValidDraftId.
        messageWriteDao.retainedVoiceMediaPayloads()
            .mapNotNull { payload -> VoiceMediaPayloadV1.decodeOrNull(payload) }
            .map(VoiceMediaPayloadV1::localDraftId)
            .forEach(::add)
    }
}
