/*
 * Keeps each account's long-lived secrets as an encoded, encrypted blob in a store keyed by the
 * account id's value. Every public call takes one mutex, then uses readUnlocked (read, size check,
 * decrypt, decode) or writeUnlocked (encode, encrypt, size check, store, optional readback). Once
 * an entry holds a refresh journal, write refuses to replace it, and update must keep the same
 * binding. Byte buffers are zero-filled after use, and failures other than cancellation are
 * wrapped in AccountSecretVaultException.
 */
package tech.pelmevex.matrixxchat.core.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedAccountSecretVault internal constructor(
    private val cipher: AccountSecretCipher,
    private val store: AccountSecretStore,
) : AccountSecretVault {
    /**
     * Mutex is not reentrant, so the locked methods call the Unlocked helpers instead of each
     * other. This also keeps update's read, transform and write together, so no other call on this
     * vault can interleave.
     */
    private val mutex = Mutex()

    override suspend fun write(accountId: AccountId, secrets: AccountLongLivedSecrets) = mutex.withLock {
        val existing = readUnlocked(accountId)
        // use closes the decoded entry once the journal check is done, since nothing from it is
        // kept.
        existing?.use {
            if (it.refreshJournal != null) {
                throw IllegalStateException("Managed refresh state cannot be replaced by a legacy write")
            }
        }
        writeUnlocked(accountId, secrets)
    }

    override suspend fun read(accountId: AccountId): AccountLongLivedSecrets? = mutex.withLock {
        readUnlocked(accountId)
    }

    override suspend fun update(
        accountId: AccountId,
        transform: (AccountLongLivedSecrets?) -> AccountLongLivedSecrets,
    ) = mutex.withLock {
        val current = readUnlocked(accountId)
        var next: AccountLongLivedSecrets? = null
        try {
            next = transform(current)
            // This only applies when a journal already exists. Binding B to binding B passes, but
            // binding C or a missing journal throws before anything is written.
            current?.refreshJournal?.let { currentJournal ->
                val nextJournal = next.refreshJournal
                if (nextJournal?.binding != currentJournal.binding) {
                    throw IllegalStateException("A vault update cannot remove or replace the refresh binding")
                }
            }
            writeUnlocked(accountId, next)
        } finally {
            // The new value is closed only if transform returned a different instance, so an
            // unchanged value is closed once, as current, on the next line.
            if (next !== null && next !== current) next.close()
            current?.close()
        }
    }

    override suspend fun clear(accountId: AccountId) = mutex.withLock {
        try {
            store.delete(accountId.value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            throw AccountSecretVaultException("Unable to clear protected account secrets", t)
        }
    }

    private suspend fun writeUnlocked(accountId: AccountId, secrets: AccountLongLivedSecrets) {
        val plaintext = AccountSecretCodec.encode(secrets)
        var ciphertext: ByteArray? = null
        try {
            ciphertext = cipher.encrypt(accountId, plaintext)
            // These are the same 1..168098 byte bounds that readUnlocked enforces, so a blob
            // stored here passes that check when it is read back.
            if (ciphertext.isEmpty() || ciphertext.size > 168098) {
                throw IllegalStateException("Encrypted account secret entry is invalid")
            }
            store.write(accountId.value, ciphertext)
            // Entries carrying refresh state are verified by reading back what was stored.
            if (secrets.refreshJournal !== null) {
                val readBack = store.read(accountId.value)
                try {
                    // A missing entry or any byte difference counts as a failed commit, and the
                    // failure is wrapped below.
                    if (readBack === null || !readBack.contentEquals(ciphertext)) {
                        throw IllegalStateException("Protected refresh commit readback mismatch")
                    }
                } finally {
                    readBack?.fill(0)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            throw AccountSecretVaultException("Unable to persist protected account secrets", t)
        } finally {
            // This runs on success and on every failure, including a readback mismatch, so the
            // encoded copy does not outlive the call.
            plaintext.fill(0)
            ciphertext?.fill(0)
        }
    }

    private suspend fun readUnlocked(accountId: AccountId): AccountLongLivedSecrets? {
        val ciphertext = try {
            store.read(accountId.value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            throw AccountSecretVaultException("Unable to read protected account secrets", t)
        } ?: return null
        var plaintext: ByteArray? = null
        try {
            if (ciphertext.isEmpty() || ciphertext.size > 168098) {
                throw IllegalStateException("Encrypted account secret entry is invalid")
            }
            plaintext = cipher.decrypt(accountId, ciphertext)
            return AccountSecretCodec.decode(plaintext)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            throw AccountSecretVaultException("Unable to unlock protected account secrets", t)
        } finally {
            // The stored bytes are zeroed even when decode succeeds, because only the decoded
            // object is returned.
            ciphertext.fill(0)
            plaintext?.fill(0)
        }
    }
}
