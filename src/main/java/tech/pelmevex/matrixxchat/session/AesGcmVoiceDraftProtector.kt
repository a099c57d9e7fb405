/*
 * Encrypts a voice draft file into an AES/GCM envelope and later decrypts that envelope to report
 * the audio length, the SHA-256 of the audio and the waveform samples. protect writes a clear
 * outer header (magic, version, IV length, IV). It then streams the inner header and the audio
 * through one cipher and ends with the GCM tag. inspect reads the same layout back in the same
 * order. Both paths use the same additional authenticated data, built from the account binding and
 * the draft id, so an envelope only decrypts for that same pair. Failures become
 * VoiceDraftProtectionException with a failure category, and protect also deletes its partial
 * output.
 */
package tech.pelmevex.matrixxchat.session

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.ProviderException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM protection for voice draft audio and waveform metadata, bound to an account and draft id. */
class AesGcmVoiceDraftProtector(
    private val keyProvider: VoiceDraftKeyProvider,
    private val accountBinding: String,
) : VoiceDraftProtector {
    /**
     * Only exactly 64 lowercase hex characters pass, so the binding can never contain the '/' that
     * separates it from the draft id in aad.
     */
    init {
        require(ACCOUNT_BINDING_PATTERN.matches(accountBinding)) {
            "Voice draft account binding is invalid"
        }
    }

    override fun protect(
        sourceFile: File,
        encryptedFile: File,
        draftId: String,
        waveform: List<Int>,
    ): ProtectedVoiceDraftInspection {
        // Runs outside the try, so a bad argument escapes as a plain IllegalArgumentException and
        // an existing target file is not deleted.
        validateDraftInput(sourceFile, encryptedFile, draftId, waveform)

        // Captured before reading so that later checks can tell whether the file grew or shrank
        // while it was being encrypted.
        val sourceLength = sourceFile.length()
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            // No IV is passed, so the cipher picks one; it is read back below and stored in clear
            // because inspect needs it to decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, keyProvider.key())
            // The AAD must be given before any plaintext is fed to update, which is why it comes
            // right after init.
            cipher.updateAAD(aad(draftId))
            val iv = cipher.iv
            // Accepts 12 to 32 bytes, the same range inspect enforces when it reads the header
            // back.
            check(iv.size in MIN_IV_BYTES until 33) { "Voice draft IV has an invalid size" }

            FileOutputStream(encryptedFile, false).use { output ->
                val outer = DataOutputStream(output)
                // Outer header is 12 fixed bytes plus the IV, so a 12-byte IV gives 24 clear bytes
                // before the ciphertext starts.
                outer.writeInt(OUTER_MAGIC)
                outer.writeInt(ENVELOPE_VERSION)
                outer.writeInt(iv.size)
                outer.write(iv)
                outer.flush()

                val innerHeader = innerHeader(sourceLength, waveform)
                // The inner header goes through the same cipher as the audio, so its length and
                // waveform are both encrypted and covered by the tag.
                writeEncrypted(cipher, output, innerHeader, innerHeader.size)
                var copied = 0L
                sourceFile.inputStream().buffered().use { source ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        copied += read.toLong()
                        // The cap equals validateDraftInput's upper bound; passing it means the
                        // source grew after validation.
                        if (copied > 134_217_728L) {
                            throw VoiceDraftProtectionException(
                                VoiceDraftProtectionFailure.SOURCE_CHANGED,
                            )
                        }
                        // The digest covers only the plaintext audio bytes, not the header,
                        // matching what inspect hashes.
                        digest.update(buffer, 0, read)
                        writeEncrypted(cipher, output, buffer, read)
                    }
                }
                // If the byte count or the current size differs from the recorded length, the
                // length already sealed in the inner header would be wrong.
                if (copied != sourceLength || sourceFile.length() != sourceLength) {
                    throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.SOURCE_CHANGED)
                }
                // doFinal emits any remaining ciphertext plus the 16-byte tag that inspect checks.
                output.write(cipher.doFinal())
                // Forces the envelope to storage before the size check and the return.
                output.fd.sync()
            }
            // Example: one audio byte, no waveform and a 12-byte IV give 12+12+16+16+1 = 57 bytes,
            // the minimum; a failed check maps to MALFORMED_ENVELOPE.
            check(encryptedFile.length() in MIN_ENVELOPE_BYTES..MAX_ENVELOPE_BYTES) {
                "Voice draft envelope has an invalid size"
            }
            return ProtectedVoiceDraftInspection(
                byteCount = sourceLength,
                contentSha256 = digest.digest().hex(),
                waveform = waveform.toList(),
            )
        } catch (error: VoiceDraftProtectionException) {
            // Every catch deletes the partial envelope before rethrowing, so a failed protect
            // leaves no output file behind.
            encryptedFile.delete()
            throw error
        } catch (error: GeneralSecurityException) {
            encryptedFile.delete()
            // Failures from getInstance, init or doFinal are reported as the key being
            // unavailable.
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.KEY_UNAVAILABLE, error)
        } catch (error: ProviderException) {
            encryptedFile.delete()
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.KEY_UNAVAILABLE, error)
        } catch (error: IOException) {
            encryptedFile.delete()
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.IO_FAILURE, error)
        } catch (error: IllegalStateException) {
            // Reached by the IV and envelope size checks above.
            encryptedFile.delete()
            throw VoiceDraftProtectionException(
                VoiceDraftProtectionFailure.MALFORMED_ENVELOPE,
                error,
            )
        } catch (error: IllegalArgumentException) {
            encryptedFile.delete()
            throw VoiceDraftProtectionException(
                VoiceDraftProtectionFailure.MALFORMED_ENVELOPE,
                error,
            )
        }
    }

    /**
     * Decrypts and verifies the whole envelope in memory-sized chunks, returning the same fields
     * protect returned; nothing is written.
     */
    override fun inspect(encryptedFile: File, draftId: String): ProtectedVoiceDraftInspection {
        // Like protect's validation, this sits outside the try and escapes as
        // IllegalArgumentException.
        require(AppPrivateVoiceDraftStorage.isValidDraftId(draftId)) { "Voice draft id is invalid" }
        if (!encryptedFile.isFile) {
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.MALFORMED_ENVELOPE)
        }
        // Read once here and compared again after decryption to detect the file changing mid-read.
        val encryptedLength = encryptedFile.length()
        // Size bounds reject the file before any key or cipher work.
        if (encryptedLength !in MIN_ENVELOPE_BYTES..MAX_ENVELOPE_BYTES) {
            throw VoiceDraftProtectionException(VoiceDraftProtectionFailure.MALFORMED_ENVELOPE)
        }

        return try {
            encryptedFile.inputStream().use { input ->
                DataInputStream(input).use { outer ->
                    check(outer.readInt() == OUTER_MAGIC) { "Voice draft envelope magic is invalid" }
                    check(outer.readInt() == ENVELOPE_VERSION) {
                        "Voice draft envelope version is unsupported"
                    }
                    val ivSize = outer.readInt()
                    // The IV length comes from the file, so it is bounded before it sizes an
                    // allocation.
                    check(ivSize in MIN_IV_BYTES until 33) { "Voice draft envelope IV is invalid" }
                    val iv = ByteArray(ivSize)
                    outer.readFully(iv)

                    val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                    // Tag length is fixed at 128 bits, the 16 bytes the envelope size bounds
                    // assume.
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        keyProvider.key(),
                        GCMParameterSpec(GCM_TAG_BITS, iv),
                    )
                    // A different account binding or draft id changes the AAD, so verification
                    // fails and is classified as AUTHENTICATION_FAILED.
                    cipher.updateAAD(aad(draftId))
                    DataInputStream(CipherInputStream(outer, cipher)).use { inner ->
                        check(inner.readInt() == INNER_MAGIC) { "Voice draft payload magic is invalid" }
                        val durationMillis = inner.readLong()
                        // This value is the audio length innerHeader wrote; its range matches
                        // protect's source size limits.
                        check(durationMillis in 1L..134_217_728L) {
                            "Voice draft payload length is invalid"
                        }
                        val waveformCount = inner.readInt()
                        check(waveformCount in 0..96) {
                            "Voice draft waveform count is invalid"
                        }
                        val encoded = ByteArray(waveformCount)
                        inner.readFully(encoded)
                        // Masking restores unsigned samples; a stored byte of -56 becomes 200.
                        val waveform = encoded.map { it.toInt() and 0xFF }
                        val digest = MessageDigest.getInstance("SHA-256")
                        var remaining = durationMillis
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (remaining > 0L) {
                            // Never asks for more than remaining, so exactly the stated audio
                            // length is read and hashed.
                            val requested = minOf(buffer.size.toLong(), remaining).toInt()
                            val read = inner.read(buffer, 0, requested)
                            // A short stream throws IllegalStateException, which is mapped to
                            // MALFORMED_ENVELOPE.
                            if (read <= 0) error("Voice draft payload is truncated")
                            digest.update(buffer, 0, read)
                            remaining -= read.toLong()
                        }
                        // End of stream must follow the audio; reaching it also finishes the
                        // cipher, where a bad tag can surface as an IOException.
                        check(inner.read() == -1) { "Voice draft payload has trailing bytes" }
                        if (encryptedFile.length() != encryptedLength) {
                            throw VoiceDraftProtectionException(
                                VoiceDraftProtectionFailure.SOURCE_CHANGED,
                            )
                        }
                        ProtectedVoiceDraftInspection(
                            byteCount = durationMillis,
                            contentSha256 = digest.digest().hex(),
                            waveform = waveform,
                        )
                    }
                }
            }
        } catch (error: VoiceDraftProtectionException) {
            // Caught first so that it passes through unchanged instead of being rewrapped by a
            // later clause.
            throw error
        } catch (error: IOException) {
            // Walks the cause chain: a tag failure anywhere means AUTHENTICATION_FAILED, a short
            // read (EOFException) means MALFORMED_ENVELOPE, and anything else means IO_FAILURE.
            val cause = generateSequence<Throwable>(error) { it.cause }
            val classified = when {
                cause.any { it is AEADBadTagException } -> {
                    VoiceDraftProtectionFailure.AUTHENTICATION_FAILED
                }
                cause.any { it is EOFException } -> VoiceDraftProtectionFailure.MALFORMED_ENVELOPE
                else -> VoiceDraftProtectionFailure.IO_FAILURE
            }
            throw VoiceDraftProtectionException(classified, error)
        } catch (error: GeneralSecurityException) {
            // AEADBadTagException is itself a GeneralSecurityException, so a tag failure thrown
            // straight from the cipher lands here.
            val cause = generateSequence<Throwable>(error) { it.cause }
            val classified = if (cause.any { it is AEADBadTagException }) {
                VoiceDraftProtectionFailure.AUTHENTICATION_FAILED
            } else {
                VoiceDraftProtectionFailure.KEY_UNAVAILABLE
            }
            throw VoiceDraftProtectionException(classified, error)
        } catch (error: ProviderException) {
            throw VoiceDraftProtectionException(
                VoiceDraftProtectionFailure.KEY_UNAVAILABLE,
                error,
            )
        } catch (error: IllegalStateException) {
            throw VoiceDraftProtectionException(
                VoiceDraftProtectionFailure.MALFORMED_ENVELOPE,
                error,
            )
        } catch (error: IllegalArgumentException) {
            throw VoiceDraftProtectionException(
                VoiceDraftProtectionFailure.MALFORMED_ENVELOPE,
                error,
            )
        }
    }

    private fun validateDraftInput(
        sourceFile: File,
        encryptedFile: File,
        draftId: String,
        waveform: List<Int>,
    ) {
        require(AppPrivateVoiceDraftStorage.isValidDraftId(draftId)) { "Voice draft id is invalid" }
        // The source must be a regular file of 1 byte to 128 MiB, the same bounds the copy loop
        // and inspect enforce.
        require(sourceFile.isFile && sourceFile.length() in 1L..134_217_728L) {
            "Voice draft source is invalid"
        }
        // The parent directory must already exist, since only the file itself is created.
        require(encryptedFile.parentFile?.isDirectory == true) {
            "Voice draft encrypted directory is unavailable"
        }
        // Because of this check, the false (no append) passed to FileOutputStream never truncates
        // an existing envelope.
        require(!encryptedFile.exists()) { "Voice draft encrypted target already exists" }
        require(waveform.size <= 96) { "Voice draft waveform is too large" }
        // Each sample must fit one unsigned byte, because innerHeader stores it with toByte.
        require(waveform.all { it in 0..255 }) { "Voice draft waveform contains an invalid sample" }
    }

    /**
     * Layout is 4-byte magic, 8-byte length, 4-byte count and then one byte per sample, so 96
     * samples give 112 bytes.
     */
    private fun innerHeader(audioLength: Long, waveform: List<Int>): ByteArray =
        ByteBuffer.allocate(INNER_FIXED_HEADER_BYTES + waveform.size)
            .putInt(INNER_MAGIC)
            .putLong(audioLength)
            .putInt(waveform.size)
            .put(waveform.map(Int::toByte).toByteArray())
            .array()

    /**
     * Yields the prefix, the binding, '/' and the draft id, encoded as UTF-8.
     */
    private fun aad(draftId: String): ByteArray =
        "$AAD_PREFIX$accountBinding/$draftId".toByteArray(Charsets.UTF_8)

    private fun writeEncrypted(
        cipher: Cipher,
        output: FileOutputStream,
        bytes: ByteArray,
        count: Int,
    ) {
        // update may return null or an empty array when it has no output ready, so only non-empty
        // output is written.
        val encrypted = cipher.update(bytes, 0, count)
        if (encrypted != null && encrypted.isNotEmpty()) output.write(encrypted)
    }

    private companion object {
        const val OUTER_MAGIC = 0x4D585645
        const val INNER_MAGIC = 0x4D584155
        const val ENVELOPE_VERSION = 1
        const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val GCM_TAG_BYTES = 16
        /**
         * Three 4-byte ints: magic, version and IV length.
         */
        const val OUTER_FIXED_HEADER_BYTES = 12
        /**
         * Magic (4 bytes), audio length (8 bytes) and sample count (4 bytes).
         */
        const val INNER_FIXED_HEADER_BYTES = 16
        const val MIN_IV_BYTES = 12
        const val MAX_IV_BYTES = 32
        /**
         * 16 KiB chunks for both the copy loop and the digest loop.
         */
        const val BUFFER_SIZE = 16 * 1024

        // Smallest envelope carries at least one audio byte and no waveform samples.
        const val MIN_ENVELOPE_BYTES =
            (
                OUTER_FIXED_HEADER_BYTES +
                    MIN_IV_BYTES +
                    INNER_FIXED_HEADER_BYTES +
                    GCM_TAG_BYTES +
                    1
                ).toLong()

        // Largest envelope: longest IV, 96 waveform samples and 128 MiB of audio.
        const val MAX_ENVELOPE_BYTES =
            (
                OUTER_FIXED_HEADER_BYTES +
                    MAX_IV_BYTES +
                    INNER_FIXED_HEADER_BYTES +
                    96 +
                    GCM_TAG_BYTES
                ).toLong() +
                134_217_728L
        const val AAD_PREFIX = "tech.pelmevex.matrixxchat/voice-draft/v1/"
        val ACCOUNT_BINDING_PATTERN = Regex("[a-f0-9]{64}")
    }
}
