package tech.pelmevex.matrixxchat.core.model

/**
 * Pure manual-retry eligibility rule for `matrixx-message-retry/v1`.
 *
 * A failed send may be retried by the user only when it is classified as retryable and not
 * committed under this policy version, has been attempted at least once, holds no lease and
 * carries a well-formed error code.
 */
object MessageRetryPolicyV1 {
    const val CONTRACT_ID = "matrixx-message-retry/v1"
    const val VERSION = 1
    /**
     * Rows stamped with this version fail the version check, so legacy failures are never
     * user-retryable.
     */
    const val LEGACY_UNCLASSIFIED_VERSION = 0

    /**
     * One lowercase letter or digit, then up to 127 more of letters, digits, underscore or hyphen:
     * 1 to 128 characters.
     */
    private val ERROR_CODE_PATTERN = Regex("[a-z0-9][a-z0-9_-]{0,127}")

    fun disposition(
        outboxState: String,
        failureClass: String,
        failurePolicyVersion: Int,
        lastErrorCode: String?,
        attemptCount: Int,
        leaseOwner: String?,
        leaseExpiresAt: Long?,
    ): MessageRetryDisposition {
        if (outboxState != OutboxState.FAILED.name) return MessageRetryDisposition.NOT_AVAILABLE
        if (failurePolicyVersion != VERSION) return MessageRetryDisposition.NOT_AVAILABLE
        if (failureClass != "RETRYABLE_NOT_COMMITTED") return MessageRetryDisposition.NOT_AVAILABLE
        // A live or stale lease means a sender may still own the row, so retry is withheld.
        if (attemptCount <= 0 || leaseOwner != null || leaseExpiresAt != null) {
            return MessageRetryDisposition.NOT_AVAILABLE
        }
        // A null code makes this comparison false, so a missing code blocks retry.
        if (lastErrorCode?.matches(ERROR_CODE_PATTERN) != true) {
            return MessageRetryDisposition.NOT_AVAILABLE
        }

        return MessageRetryDisposition.USER_RETRY_ALLOWED
    }
}
