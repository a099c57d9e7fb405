/*
 * Serializes a RefreshTokenJournal into a fixed 130-byte record and parses it back. The record
 * holds 64 bytes of ASCII environment digest, a 16-byte login UUID, then two 25-byte slots, one
 * for application and one for IM. encode and decode walk the fields in the same order, so any
 * layout change must update both and BYTES.
 */
package tech.pelmevex.matrixxchat.core.session

import java.nio.ByteBuffer
import java.util.UUID

object RefreshTokenJournalCodec {
    /** State byte, generation and attempt id. */
    private const val SLOT_BYTES = 25

    /** Environment digest, login id and the application and IM slots. */
    const val BYTES = 64 + 16 + (SLOT_BYTES * 2)

    fun encode(journal: RefreshTokenJournal): ByteArray {
        val buffer = ByteBuffer.allocate(BYTES)
        // Writes the digest as raw ASCII bytes; a digest longer than 64 bytes makes put throw
        // BufferOverflowException.
        buffer.put(journal.binding.environmentDigest.toByteArray(Charsets.US_ASCII))
        buffer.putUuid(journal.binding.loginId)
        buffer.putSlot(journal.application)
        buffer.putSlot(journal.im)
        return buffer.array()
    }

    fun decode(buffer: ByteBuffer): RefreshTokenJournal {
        // Requires exactly 130 bytes remaining, so a truncated or padded record fails before any
        // field is read.
        check(buffer.remaining() == BYTES) { "Invalid refresh journal size" }
        val environment = ByteArray(64)
        buffer.get(environment)
        val binding = RefreshSessionBinding.create(String(environment, Charsets.US_ASCII), buffer.getUuid())
        // Only the application slot is mandatory; the IM slot may decode to null.
        val application = checkNotNull(buffer.getSlot()) { "Application refresh slot missing" }
        val im = buffer.getSlot()
        return RefreshTokenJournal(binding, application, im)
    }

    private fun ByteBuffer.putUuid(id: UUID) {
        putLong(id.mostSignificantBits)
        putLong(id.leastSignificantBits)
    }

    private fun ByteBuffer.getUuid(): UUID = UUID(getLong(), getLong())

    /**
     * An absent slot is written as code 0 with generation 0 and the nil UUID. A READY slot at
     * generation 5 becomes byte 1, long 5, then 16 zero bytes.
     */
    private fun ByteBuffer.putSlot(slot: RefreshTokenSlot?) {
        val code = when (slot?.state) {
            null -> 0
            RefreshTokenState.READY -> 1
            RefreshTokenState.CONSUMING -> 2
            RefreshTokenState.REAUTHENTICATION_REQUIRED -> 3
        }
        put(code.toByte())
        putLong(slot?.generation ?: 0L)
        putUuid(slot?.attemptId ?: UUID(0L, 0L))
    }

    private fun ByteBuffer.getSlot(): RefreshTokenSlot? {
        val code = get().toInt()
        val generation = getLong()
        val attemptId = getUuid()
        if (code == 0) {
            check(generation == 0L && attemptId == UUID(0L, 0L)) { "Invalid absent refresh slot" }
            return null
        }
        val state = when (code) {
            1 -> RefreshTokenState.READY
            2 -> RefreshTokenState.CONSUMING
            3 -> RefreshTokenState.REAUTHENTICATION_REQUIRED
            else -> error("Unsupported refresh slot state")
        }
        check((state == RefreshTokenState.READY) == (attemptId == UUID(0L, 0L))) { "Invalid refresh slot identity" }
        return RefreshTokenSlot(
            generation = generation,
            state = state,
            attemptId = attemptId.takeIf { it != UUID(0L, 0L) },
        )
    }
}
