/*
 * Bundles a preparation identity with its voice payload as the single argument of
 * LocalVoiceMediaProducer.prepare.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.VoiceMediaPayloadV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationIdentity

public data class LocalVoiceMediaProducerRequest(
    public val identity: VoiceMediaPreparationIdentity,
    public val payload: VoiceMediaPayloadV1,
)
