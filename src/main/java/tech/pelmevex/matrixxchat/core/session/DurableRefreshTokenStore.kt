/*
 * Runs a two-phase refresh of an account's stored refresh token through the vault's journal, with
 * every change made inside vault.update and each denial thrown by reject. enroll sets up the
 * journal. begin marks the family's slot CONSUMING and returns a claim that carries the current
 * token. After that, either commit records the rotated token or requireReauthentication marks the
 * slot as needing a new login. In both methods the claim is closed in a finally block.
 */
package tech.pelmevex.matrixxchat.core.session

import java.util.UUID

class DurableRefreshTokenStore(private val vault: AccountSecretVault) {
    suspend fun enroll(accountId: AccountId, binding: RefreshSessionBinding) {
        vault.update(accountId) { current ->
            val secrets = current ?: reject(RefreshJournalDenial.MISSING_ACCOUNT)
            secrets.enrollRefreshJournal(binding)
        }
    }

    suspend fun begin(
        accountId: AccountId,
        binding: RefreshSessionBinding,
        family: RefreshTokenFamily
    ): DurableRefreshClaim {
        // The claim is assigned inside the update lambda so that the catch block can wipe its
        // token if the vault write fails after the claim was built.
        var claim: DurableRefreshClaim? = null
        try {
            vault.update(accountId) { current ->
                val secrets = current ?: reject(RefreshJournalDenial.MISSING_ACCOUNT)
                val journal = secrets.requireRefreshJournal(binding)
                val slot = journal.slot(family) ?: reject(RefreshJournalDenial.FAMILY_UNAVAILABLE)
                // A slot that is already CONSUMING means an earlier attempt may have spent the
                // token without committing, so begin refuses it instead of issuing the token
                // again.
                if (slot.state == RefreshTokenState.CONSUMING) reject(RefreshJournalDenial.CONSUMPTION_UNCERTAIN)
                if (slot.state == RefreshTokenState.REAUTHENTICATION_REQUIRED) {
                    reject(RefreshJournalDenial.REAUTHENTICATION_REQUIRED)
                }
                if (slot.generation == Long.MAX_VALUE) reject(RefreshJournalDenial.GENERATION_EXHAUSTED)
                val token = when (family) {
                    RefreshTokenFamily.APPLICATION -> secrets.useApplicationRefreshToken { it }
                    RefreshTokenFamily.IM -> secrets.useImRefreshToken { requireNotNull(it) }
                }
                validateJournalToken(token)
                val attempt = UUID.randomUUID()
                claim = DurableRefreshClaim(
                    accountId,
                    binding,
                    family,
                    slot.generation,
                    attempt,
                    requireNotNull(secrets.trustedAccountUid),
                    token
                )
                secrets.withRefreshJournal(
                    journal.withSlot(
                        family,
                        RefreshTokenSlot(slot.generation, RefreshTokenState.CONSUMING, attempt)
                    )
                )
            }
            return requireNotNull(claim)
        } catch (failure: Throwable) {
            claim?.close()
            throw failure
        }
    }

    suspend fun commit(claim: DurableRefreshClaim, rotatedRefreshToken: String) {
        try {
            // The rotated token is validated before the vault is touched, so a malformed value
            // leaves the slot CONSUMING and the claim is still closed.
            validateJournalToken(rotatedRefreshToken)
            vault.update(claim.accountId) { current ->
                val secrets = current ?: reject(RefreshJournalDenial.MISSING_ACCOUNT)
                secrets.commitRefreshRotation(claim, rotatedRefreshToken)
            }
        } finally {
            claim.close()
        }
    }

    /**
     * Rewrites the claim's slot as REAUTHENTICATION_REQUIRED with the same generation and attempt
     * id, so later begin calls for this family are refused.
     */
    suspend fun requireReauthentication(claim: DurableRefreshClaim) {
        try {
            vault.update(claim.accountId) { current ->
                val secrets = current ?: reject(RefreshJournalDenial.MISSING_ACCOUNT)
                val journal = secrets.requireRefreshClaim(claim)
                secrets.withRefreshJournal(
                    journal.withSlot(
                        claim.family,
                        RefreshTokenSlot(
                            claim.generation,
                            RefreshTokenState.REAUTHENTICATION_REQUIRED,
                            claim.attemptId
                        )
                    )
                )
            }
        } finally {
            claim.close()
        }
    }

    override fun toString(): String = "DurableRefreshTokenStore(REDACTED)"
}
