/*
 * Prepares a locally recorded voice draft for sending by confirming that its encrypted file exists
 * and asking the protector to inspect it for its size and SHA-256. If only a plain legacy
 * recording exists, it is first published into encrypted form through the publisher. The work runs
 * on Dispatchers.IO, and failures come back as Failed results rather than exceptions. Missing
 * files, IO errors and a source that changed during the read are RETRYABLE_NOT_COMMITTED; scope,
 * access, envelope, authentication and key problems are PERMANENT. On success the request's
 * operation id becomes the staging key.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tech.pelmevex.matrixxchat.core.data.LocalVoiceMediaProducer
import tech.pelmevex.matrixxchat.core.data.LocalVoiceMediaProducerRequest
import tech.pelmevex.matrixxchat.core.data.LocalVoiceMediaProducerResult
import tech.pelmevex.matrixxchat.core.model.OutboxFailureClass
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationFailure

/**
 * The clock and publisher are constructor parameters; by default the publisher encrypts with the
 * same protector that later inspects the file.
 */
class AppPrivateVoiceMediaProducer(
    private val draftDirectory: File,
    private val protector: VoiceDraftProtector,
    private val legacyDraftDirectory: File? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val publisher: VoiceDraftPublisher = EncryptedVoiceDraftPublisher(protector = protector),
) : LocalVoiceMediaProducer {
    /**
     * Wires the per-account encrypted and legacy directories and a protector created for that
     * account.
     */
    constructor(context: Context, accountId: String) : this(
        draftDirectory = AppPrivateVoiceDraftStorage.accountDirectory(context, accountId),
        protector = createVoiceDraftProtector(accountId),
        legacyDraftDirectory = AppPrivateVoiceDraftStorage.legacyAccountDirectory(context, accountId),
    )

    override suspend fun prepare(
        request: LocalVoiceMediaProducerRequest,
    ): LocalVoiceMediaProducerResult = withContext(Dispatchers.IO) {
        // This first phase only locates or migrates the source; its exceptions map to the same
        // codes as the inspection phase.
        val source = try {
            val root = draftDirectory.canonicalFile
            AppPrivateVoiceDraftStorage.finalFile(root, request.payload.localDraftId).apply {
                // The path is compared with the canonical root, so the draft file must sit
                // directly inside the account directory.
                if (parentFile != root) {
                    return@withContext permanent("media_source_scope_invalid")
                }
                // Migration runs only while the encrypted file is missing. Existence is checked
                // again afterwards, so a draft that has neither file yet yields the retryable
                // "media_source_not_ready".
                if (!exists()) {
                    migrateLegacyIfPresent(request.payload.localDraftId, root, this)
                }
                if (!exists()) {
                    return@withContext retryable("media_source_not_ready")
                }
            }
        } catch (error: VoiceDraftProtectionException) {
            return@withContext error.asProducerFailure()
        } catch (_: SecurityException) {
            return@withContext permanent("media_source_access_denied")
        } catch (_: IOException) {
            return@withContext retryable("media_source_io_failure")
        }

        try {
            // A directory or other non-regular entry at the draft path is permanent, because
            // retrying would find the same entry.
            if (!source.isFile) {
                return@withContext permanent("media_source_not_regular_file")
            }
            val result = protector.inspect(source, request.payload.localDraftId)
            // Stamps the file with the injected clock after a successful inspection; the Boolean
            // result of setLastModified is not checked.
            source.setLastModified(nowMillis())
            LocalVoiceMediaProducerResult.Prepared(
                stagingKey = request.identity.operationId,
                byteCount = result.byteCount,
                contentSha256 = result.contentSha256,
                mimeType = AppPrivateVoiceDraftStorage.VOICE_MIME_TYPE,
            )
        } catch (error: VoiceDraftProtectionException) {
            error.asProducerFailure()
        } catch (_: SecurityException) {
            permanent("media_source_access_denied")
        } catch (_: IOException) {
            retryable("media_source_io_failure")
        }
    }

    /**
     * Returns quietly when no legacy directory is configured or no legacy file exists. A legacy
     * entry that is not a file, is empty, or is larger than MAX_VOICE_BYTES raises
     * MALFORMED_ENVELOPE, which prepare reports as permanent "media_source_envelope_invalid".
     * Otherwise the legacy file is passed as the raw pending input with an empty waveform.
     * Exceptions propagate to prepare's first try block.
     */
    private fun migrateLegacyIfPresent(draftId: String, root: File, finalFile: File) {
        val legacyRoot = legacyDraftDirectory?.canonicalFile ?: return
        val legacy = AppPrivateVoiceDraftStorage.legacyFinalFile(legacyRoot, draftId)
        if (!legacy.exists()) return
        if (
            !legacy.isFile ||
            legacy.length() !in 1L..AppPrivateVoiceDraftStorage.MAX_VOICE_BYTES
        ) {
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.MALFORMED_ENVELOPE)
        }
        // The encrypted root may not exist yet when only legacy drafts were ever written.
        if (!root.exists() && !root.mkdirs()) {
            throw IOException("Voice draft directory could not be created")
        }
        publisher.publish(
            rawPendingFile = legacy,
            encryptedPendingFile = AppPrivateVoiceDraftStorage.encryptedPendingFile(root, draftId),
            finalFile = finalFile,
            draftId = draftId,
            waveform = emptyList(),
        )
    }

    /**
     * SOURCE_CHANGED and IO_FAILURE stay retryable; the other protection failures are permanent.
     */
    private fun VoiceDraftProtectionException.asProducerFailure(): LocalVoiceMediaProducerResult.Failed =
        when (failure) {
            VoiceDraftProtectionFailure.MALFORMED_ENVELOPE ->
                permanent("media_source_envelope_invalid")
            VoiceDraftProtectionFailure.AUTHENTICATION_FAILED ->
                permanent("media_source_authentication_failed")
            VoiceDraftProtectionFailure.KEY_UNAVAILABLE ->
                permanent("media_source_key_unavailable")
            VoiceDraftProtectionFailure.SOURCE_CHANGED ->
                retryable("media_source_changed_during_read")
            VoiceDraftProtectionFailure.IO_FAILURE ->
                retryable("media_source_io_failure")
        }

    private fun retryable(code: String) = LocalVoiceMediaProducerResult.Failed(
        VoiceMediaPreparationFailure(
            code = code,
            failureClass = OutboxFailureClass.RETRYABLE_NOT_COMMITTED,
        ),
    )

    private fun permanent(code: String) = LocalVoiceMediaProducerResult.Failed(
        VoiceMediaPreparationFailure(
            code = code,
            failureClass = OutboxFailureClass.PERMANENT,
        ),
    )
}
