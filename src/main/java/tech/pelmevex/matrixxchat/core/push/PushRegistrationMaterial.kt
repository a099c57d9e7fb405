/*
 * Holds a push registration id as a private, wipeable byte copy. useRegistrationId lends a
 * short-lived decoded String to a block. close zeroes and drops the bytes, and any later use fails
 * with IllegalStateException. The digest is computed once at construction, so it stays readable
 * after close.
 */
package tech.pelmevex.matrixxchat.core.push

class PushRegistrationMaterial private constructor(
    val provider: PushProvider,
    registrationId: ByteArray,
) : AutoCloseable {
    private var registrationIdBytes: ByteArray? = registrationId.copyOf()
    val digest: PushRegistrationDigest =
        PushRegistrationDigest.fromBytes(registrationId)

    fun <T> useRegistrationId(block: (String) -> T): T {
        // Only the copy is taken under the lock, so the block runs unlocked, and a concurrent
        // close cannot wipe the bytes being decoded.
        val copy = synchronized(this) {
            checkOpen()
            requireNotNull(registrationIdBytes).copyOf()
        }
        try {
            return block(decodeStrictUtf8(copy))
        } finally {
            copy.fill(0)
        }
    }

    override fun close() {
        synchronized(this) {
            registrationIdBytes?.fill(0)
            registrationIdBytes = null
        }
    }

    override fun toString(): String = "PushRegistrationMaterial(provider=$provider, registrationId=REDACTED)"

    private fun checkOpen() {
        check(registrationIdBytes != null) { "Push registration material has been destroyed" }
    }

    companion object {
        fun create(
            provider: PushProvider,
            registrationId: String,
        ): PushRegistrationMaterial {
            require(registrationId.length in MIN_REGISTRATION_ID_CHARS..MAX_REGISTRATION_ID_CHARS) {
                "Push registration id has an invalid length"
            }
            require(registrationId.all { character -> character.code in VISIBLE_ASCII_RANGE }) {
                "Push registration id must contain visible ASCII only"
            }
            val encodedBytes = registrationId.toByteArray(Charsets.UTF_8)
            return try {
                PushRegistrationMaterial(provider, encodedBytes)
            } finally {
                // The constructor copies these bytes, so this temporary encoding is zeroed whether
                // construction succeeds or throws.
                encodedBytes.fill(0)
            }
        }
    }
}
