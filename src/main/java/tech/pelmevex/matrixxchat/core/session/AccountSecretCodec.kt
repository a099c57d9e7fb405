/*
 * Serializes an account's long-lived secrets into a versioned binary payload and parses that
 * payload back. encode writes a fixed header of magic, version, four section lengths and the
 * trusted uid, then writes the sections that are present. It emits version 3 when a refresh
 * journal is attached and version 2 otherwise. decode bounds the size, checks the magic and
 * dispatches on version. Version 1 has a shorter header, and versions 2 and 3 differ only by a
 * trailing journal section. Every read path ends in decodeMaterial, which builds the secrets and
 * zero-fills its temporary arrays.
 */
package tech.pelmevex.matrixxchat.core.session

import java.nio.ByteBuffer

internal object AccountSecretCodec {
    private const val MAGIC = 0x4D584156
    private const val VERSION_LEGACY = 1
    private const val VERSION_IDENTITY = 2
    private const val VERSION_REFRESH_JOURNAL = 3
    private const val MINIMUM_PAYLOAD_BYTES = 22
    private const val MAXIMUM_TOKEN_BYTES = 16384
    private const val MAXIMUM_KEY_BYTES = 65536
    /**
     * decode requires exactly this many trailing bytes in version 3, so the largest payload it
     * accepts is 32 + 16384*2 + 65536*2 + 130 = 164002 bytes.
     */
    private const val REFRESH_JOURNAL_BYTES = 130

    // Header: magic, version, four section lengths (-1 when absent) and the trusted uid.
    private fun maxPayloadSize(refreshJournal: Boolean): Int =
        Int.SIZE_BYTES * 6 +
            Long.SIZE_BYTES +
            (
                MAXIMUM_TOKEN_BYTES +
                    MAXIMUM_TOKEN_BYTES +
                    MAXIMUM_KEY_BYTES +
                    MAXIMUM_KEY_BYTES
                ) +
            if (refreshJournal) REFRESH_JOURNAL_BYTES else 0

    /**
     * Each section is checked against the size limits that decode also enforces, and an oversized
     * one fails with IllegalArgumentException before any buffer is allocated.
     */
    fun encode(secrets: AccountLongLivedSecrets): ByteArray =
        secrets.copyMaterial().use { material ->
            require(material.applicationRefreshToken.size <= MAXIMUM_TOKEN_BYTES)
            material.imRefreshToken?.let {
                require(it.size <= MAXIMUM_TOKEN_BYTES)
            }
            material.registeredDeviceKeyMaterial?.let {
                require(it.size <= MAXIMUM_KEY_BYTES)
            }
            material.pendingDeviceKeyMaterial?.let {
                require(it.size <= MAXIMUM_KEY_BYTES)
            }
            val im = material.imRefreshToken
            val key = material.registeredDeviceKeyMaterial
            val pending = material.pendingDeviceKeyMaterial
            val journal = material.refreshJournal?.let(RefreshTokenJournalCodec::encode)
            // encode never writes the legacy version 1; that version is only read.
            val version = when {
                journal != null -> VERSION_REFRESH_JOURNAL
                else -> VERSION_IDENTITY
            }
            // Example: a 40-byte application token with a 30-byte IM token and no other sections
            // gives 24 + 8 + 40 + 30 = 102 bytes.
            val size = Int.SIZE_BYTES * 6 +
                Long.SIZE_BYTES +
                material.applicationRefreshToken.size +
                (im?.size ?: 0) + (key?.size ?: 0) + (pending?.size ?: 0) + (journal?.size ?: 0)
            // An absent section is written as length -1 and an absent uid as 0, which decodeV2
            // reads back as no uid. Body sections are written in the same order that
            // decodeMaterial reads them.
            ByteBuffer.allocate(size).putInt(MAGIC).putInt(version)
                .putInt(material.applicationRefreshToken.size)
                .putInt(im?.size ?: -1)
                .putInt(key?.size ?: -1)
                .putInt(pending?.size ?: -1)
                .putLong(material.trustedAccountUid ?: 0L)
                .put(material.applicationRefreshToken)
                .apply {
                    im?.let { put(it) }
                    key?.let { put(it) }
                    pending?.let { put(it) }
                    journal?.let { put(it) }
                }
                .array()
    }

    fun decode(encoded: ByteArray): AccountLongLivedSecrets {
        // The size is bounded before any read, and the journal-inclusive maximum is used for every
        // version; failures throw IllegalStateException.
        check(encoded.size in MINIMUM_PAYLOAD_BYTES..maxPayloadSize(refreshJournal = true)) {
            "Invalid account secret payload size"
        }
        val buffer = ByteBuffer.wrap(encoded)
        check(buffer.int == MAGIC) { "Unsupported account secret payload" }
        return when (val version = buffer.int) {
            VERSION_LEGACY -> decodeV1(buffer)
            VERSION_IDENTITY -> decodeV2(buffer, refreshJournal = false)
            VERSION_REFRESH_JOURNAL -> decodeV2(buffer, refreshJournal = true)
            else -> error("Unsupported account secret payload version: $version")
        }
    }

    private fun decodeV1(buffer: ByteBuffer): AccountLongLivedSecrets {
        // Version 1 carries only three lengths, with no pending key and no uid, and unlike version
        // 2 its device key is mandatory.
        check(buffer.capacity() >= Int.SIZE_BYTES * 5) { "Invalid legacy account secret payload" }
        val atLength = validLength(buffer.int, 1, MAXIMUM_TOKEN_BYTES, "application token")
        val imLength = optionalLength(buffer.int, MAXIMUM_TOKEN_BYTES, "IM token")
        val keyLength = validLength(buffer.int, 1, MAXIMUM_KEY_BYTES, "device key")
        // The exact-length match rejects both truncated payloads and trailing bytes.
        check(buffer.remaining() == atLength + (imLength ?: 0) + keyLength) { "Account secret payload length mismatch" }
        return decodeMaterial(buffer, atLength, imLength, keyLength, null, null, false)
    }

    private fun decodeV2(buffer: ByteBuffer, refreshJournal: Boolean): AccountLongLivedSecrets {
        check(buffer.capacity() >= Int.SIZE_BYTES * 8) { "Invalid account secret payload" }
        val atLength = validLength(buffer.int, 1, MAXIMUM_TOKEN_BYTES, "application token")
        val imLength = optionalLength(buffer.int, MAXIMUM_TOKEN_BYTES, "IM token")
        val keyLength = optionalLength(buffer.int, MAXIMUM_KEY_BYTES, "registered device key")
        val pendingLength = optionalLength(buffer.int, MAXIMUM_KEY_BYTES, "pending device key")
        val rawUid = buffer.long
        // Zero marks an absent trusted uid, so a uid whose value is 0 cannot round-trip.
        val uid = if (rawUid == 0L) null else rawUid.also {
            validateTrustedUid(it)
        }
        // Example: version 3 with a 40-byte token, a 30-byte IM token and no keys needs exactly 40
        // + 30 + 130 = 200 remaining bytes.
        check(
            buffer.remaining() ==
                atLength +
                (imLength ?: 0) +
                (keyLength ?: 0) +
                (pendingLength ?: 0) +
                if (refreshJournal) REFRESH_JOURNAL_BYTES else 0,
        ) { "Account secret payload length mismatch" }
        return decodeMaterial(buffer, atLength, imLength, keyLength, pendingLength, uid, refreshJournal)
    }

    private fun decodeMaterial(
        buffer: ByteBuffer,
        atLength: Int,
        imLength: Int?,
        keyLength: Int?,
        pendingLength: Int?,
        uid: Long?,
        refreshJournal: Boolean,
    ): AccountLongLivedSecrets {
        // Sections are read in the fixed order application token, IM token, registered key,
        // pending key, which leaves the buffer positioned at the journal when one is present.
        val at = ByteArray(atLength).also(buffer::get)
        val im = imLength?.let { ByteArray(it).also(buffer::get) }
        val key = keyLength?.let { ByteArray(it).also(buffer::get) }
        val pending = pendingLength?.let { ByteArray(it).also(buffer::get) }
        // The finally block zero-fills these local arrays on every exit, including when create or
        // a journal check throws.
        try {
            val secrets = AccountLongLivedSecrets.create(
                applicationRefreshToken = decodeStrictUtf8(at),
                deviceKeyMaterial = key,
                imRefreshToken = im?.let { decodeStrictUtf8(it) },
                trustedAccountUid = uid,
                pendingDeviceKeyMaterial = pending,
            )
            if (!refreshJournal) return secrets
            // use closes the intermediate secrets both on the successful return and when a check
            // fails; the caller receives the result of withRefreshJournal.
            secrets.use {
                check(uid != null) { "Refresh journal requires a trusted identity" }
                val journal = RefreshTokenJournalCodec.decode(buffer)
                // The journal must carry an IM entry exactly when the payload carries an IM token.
                check((journal.im != null) == (im != null)) { "Refresh journal family mismatch" }
                validateJournalToken(decodeStrictUtf8(at))
                im?.let { validateJournalToken(decodeStrictUtf8(it)) }
                return it.withRefreshJournal(journal)
            }
        } finally {
            at.fill(0)
            im?.fill(0)
            key?.fill(0)
            pending?.fill(0)
        }
    }
}
