/*
 * Builds the voice draft protector for one account and adds a byte-to-hex helper.
 */
package tech.pelmevex.matrixxchat.session

/**
 * The key provider and the account binding both come from the same accountId.
 */
fun createVoiceDraftProtector(accountId: String): VoiceDraftProtector =
    AesGcmVoiceDraftProtector(
        keyProvider = AndroidKeystoreVoiceDraftKeyProvider(accountId),
        accountBinding = AppPrivateVoiceDraftStorage.accountDigest(accountId)
    )

/**
 * Each byte becomes two lowercase hex digits, and negative bytes wrap, so [10, -1] gives "0aff".
 */
internal fun ByteArray.hex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

private inline fun <reified T : Throwable> hasCause(throwable: Throwable): Boolean {
    var current: Throwable? = throwable
    while (current != null) {
        if (current is T) {
            return true
        }
        current = current.cause
    }
    return false
}
