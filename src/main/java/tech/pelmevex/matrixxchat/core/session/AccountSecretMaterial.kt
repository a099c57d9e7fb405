/*
 * Bundles one account's refresh tokens, device key material, trusted UID and refresh journal for
 * serialisation; closing it overwrites the secret byte arrays in place.
 */
package tech.pelmevex.matrixxchat.core.session

/**
 * Caller-owned copies of the secret bytes for serialisation; [close] zeroes them.
 */
internal class AccountSecretMaterial(
    val applicationRefreshToken: ByteArray,
    val imRefreshToken: ByteArray?,
    val registeredDeviceKeyMaterial: ByteArray?,
    val pendingDeviceKeyMaterial: ByteArray?,
    val trustedAccountUid: Long?,
    val refreshJournal: RefreshTokenJournal?,
) : AutoCloseable {
    /**
     * Only the byte arrays are zeroed, absent ones are skipped, and the UID and journal stay as
     * they are.
     */
    override fun close() {
        applicationRefreshToken.fill(0)
        imRefreshToken?.fill(0)
        registeredDeviceKeyMaterial?.fill(0)
        pendingDeviceKeyMaterial?.fill(0)
    }
}
