/*
 * Holds an account's refresh tokens and device key material behind a monitor on the instance, plus
 * an optional refresh journal that blocks token reads while a rotation is in progress. A caller
 * builds an instance through create, then derives successors by trusting an identity, staging and
 * then promoting a device enrollment, enrolling a journal and committing claimed rotations, each
 * step returning a fresh copy. A secret must be used inside the passed block, because the copy it
 * sees is zeroed once the block returns. A non-null application token serves as the open flag, so
 * the methods that call checkOpen throw once close has run.
 */
package tech.pelmevex.matrixxchat.core.session

/**
 * Account credential material: refresh tokens held as strict UTF-8 bytes and device key material.
 *
 * Every input array is copied on construction, reads hand out temporary copies that are zeroed
 * after the block returns, and [close] zeroes and drops all held bytes. Mutating operations never
 * change this instance; they return a new one.
 */
class AccountLongLivedSecrets private constructor(
    applicationRefreshToken: ByteArray,
    imRefreshToken: ByteArray?,
    registeredDeviceKeyMaterial: ByteArray?,
    pendingDeviceKeyMaterial: ByteArray?,
    val trustedAccountUid: Long?,
    internal val refreshJournal: RefreshTokenJournal? = null,
) : AutoCloseable {
    /**
     * The application token stays non-null from construction until close, and checkOpen tests
     * exactly that; all four fields are nullable so that close can drop them.
     */
    private var applicationRefreshTokenBytes: ByteArray? = applicationRefreshToken.copyOf()
    private var imRefreshTokenBytes: ByteArray? = imRefreshToken?.copyOf()
    private var registeredDeviceKeyMaterialBytes: ByteArray? = registeredDeviceKeyMaterial?.copyOf()
    private var pendingDeviceKeyMaterialBytes: ByteArray? = pendingDeviceKeyMaterial?.copyOf()

    /**
     * Throws IllegalStateException while a bound journal's application slot is not READY, then
     * passes the block a decoded copy that is zeroed once the block returns or throws.
     */
    fun <T> useApplicationRefreshToken(block: (String) -> T): T {
        requireRefreshReadable(RefreshTokenFamily.APPLICATION)
        return useUtf8Secret(applicationRefreshTokenBytes,block)
    }

    /**
     * The block gets null when no IM token is held; the byte copy is taken under the lock and
     * zeroed in finally, but the decoded String itself is not zeroed.
     */
    fun <T> useImRefreshToken(block: (String?) -> T): T {
        requireRefreshReadable(RefreshTokenFamily.IM)
        val copy = synchronized(this) {
            checkOpen()
            imRefreshTokenBytes?.copyOf()
        }
        return try {
            block(copy?.let(::decodeStrictUtf8))
        } finally {
            copy?.fill(0)
        }
    }

    /**
     * When no registered material is held, requireNotNull throws inside the wrapper block, and the
     * null copy leaves nothing to zero.
     */
    fun <T> useDeviceKeyMaterial(block: (ByteArray) -> T): T = useRegisteredDeviceKeyMaterial { material ->
        block(requireNotNull(material))
    }

    fun <T> useRegisteredDeviceKeyMaterial(block: (ByteArray?) -> T): T =
        useOptionalMaterial(registeredDeviceKeyMaterialBytes, block)

    fun <T> usePendingDeviceKeyMaterial(block: (ByteArray?) -> T): T =
        useOptionalMaterial(pendingDeviceKeyMaterialBytes, block)

    /**
     * After close this throws rather than answering false.
     */
    fun hasRegisteredDeviceKeyMaterial(): Boolean = synchronized(this) {
        checkOpen()
        registeredDeviceKeyMaterialBytes != null
    }

    fun hasPendingDeviceKeyMaterial(): Boolean = synchronized(this) {
        checkOpen()
        pendingDeviceKeyMaterialBytes != null
    }

    /**
     * Reads only the constructor-fixed uid and never calls checkOpen, so it still answers after
     * close.
     */
    fun authenticatedIdentity(accountId: AccountId): AuthenticatedAccountIdentity? = trustedAccountUid?.let {
        AuthenticatedAccountIdentity.create(accountId, it)
    }

    /**
     * Returns null when no journal is bound or the journal has no slot for the family, for example
     * IM when no IM token was held at enrollment.
     */
    fun refreshState(family: RefreshTokenFamily): RefreshTokenState? = synchronized(this) {
        checkOpen()
        refreshJournal?.slot(family)?.state
    }

    /**
     * Binds a refresh journal to this credential set after validating the held tokens. Each present
     * token family starts with a READY slot at generation zero.
     */
    internal fun enrollRefreshJournal(binding: RefreshSessionBinding): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        check(trustedAccountUid != null) { "Trusted identity required for refresh enrollment" }
        check(refreshJournal == null) { "Refresh journal cannot be rebound or reset" }
        // Runs the held tokens through the normal readers and checks the IM token with
        // validateJournalToken before any journal is bound; JVM monitors are reentrant, so the
        // nested synchronized blocks in those readers run under the lock already held here.
        useApplicationRefreshToken(AccountLongLivedSecretsEnrollRefreshJournalClosure1x3)
        useImRefreshToken { imToken ->
            if (imToken != null) validateJournalToken(imToken)
        }
        copyWith(journal = RefreshTokenJournal(
            binding = binding,
            application = RefreshTokenSlot(generation = 0L, state = RefreshTokenState.READY, attemptId = null),
            im = if (imRefreshTokenBytes != null) {
                // The IM slot exists only when an IM token is held, so refreshState(IM) stays null
                // otherwise.
                RefreshTokenSlot(generation = 0L, state = RefreshTokenState.READY, attemptId = null)
            } else null,
        ))
    }

    internal fun requireRefreshJournal(binding: RefreshSessionBinding): RefreshTokenJournal = synchronized(this) {
        checkOpen()
        val journal = refreshJournal ?: reject(RefreshJournalDenial.NOT_ENROLLED)
        // A journal bound under a different session binding is refused rather than reused.
        if (journal.binding != binding) reject(RefreshJournalDenial.BINDING_CHANGED)
        journal
    }

    internal fun requireRefreshClaim(claim: DurableRefreshClaim): RefreshTokenJournal = requireRefreshJournal(claim.binding).also { journal ->
        val slot = journal.slot(claim.family) ?: reject(RefreshJournalDenial.FAMILY_UNAVAILABLE)
        // A claim counts as current only if the uid, generation and attempt id all match the slot
        // and the slot is CONSUMING; for example, a claim for generation 3 against a slot already
        // advanced to 4 is rejected as STALE_CLAIM.
        if (
            trustedAccountUid != claim.trustedUid ||
            slot.generation != claim.generation ||
            slot.attemptId != claim.attemptId ||
            slot.state != RefreshTokenState.CONSUMING
        ) reject(RefreshJournalDenial.STALE_CLAIM)
    }

    /**
     * Replaces the journal wholesale without checking binding or generations; tokens and keys
     * carry over into the copy.
     */
    internal fun withRefreshJournal(journal: RefreshTokenJournal): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        copyWith(journal = journal)
    }

    /** Returns a copy with the claimed family's token replaced and its slot advanced to the next generation. */
    internal fun commitRefreshRotation(
        claim: DurableRefreshClaim,
        token: String,
    ): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        val journal = requireRefreshClaim(claim)
        // Stops the generation + 1 below from overflowing.
        if (claim.generation == Long.MAX_VALUE) error("Refresh generation exhausted")
        // Encoded before the try so that finally can zero it; the constructor reached through
        // copyWith copies the array, so zeroing it afterwards leaves the returned instance intact.
        val replacementBytes = token.toByteArray(Charsets.UTF_8)
        try {
            val previous = if (claim.family == RefreshTokenFamily.APPLICATION) {
                applicationRefreshTokenBytes
            } else {
                imRefreshTokenBytes
            }
            // Rotating to an identical token, or rotating an IM token that is absent, is refused.
            require(previous != null && !previous.contentEquals(replacementBytes)) {
                "Refresh rotation must replace the consumed credential"
            }
            // Only the claimed family's token changes; for example, an IM claim at generation 4
            // keeps the application token and yields a READY IM slot at generation 5 with no
            // attempt id.
            copyWith(
                applicationToken = if (claim.family == RefreshTokenFamily.APPLICATION) replacementBytes else requireNotNull(applicationRefreshTokenBytes),
                imToken = if (claim.family == RefreshTokenFamily.IM) replacementBytes else imRefreshTokenBytes,
                journal = journal.withSlot(
                    claim.family,
                    RefreshTokenSlot(claim.generation + 1, RefreshTokenState.READY, null),
                ),
            )
        } finally {
            replacementBytes.fill(0)
        }
    }

    // A family without a journal slot or state is readable; otherwise only a READY slot is.
    private fun requireRefreshReadable(family: RefreshTokenFamily) {
        // Before enrollment there is no journal, so reads are unrestricted.
        val journal = refreshJournal ?: return
        val slot = journal.slot(family) ?: return
        check(slot.state == null || slot.state == RefreshTokenState.READY) {
            "Consumed refresh credential requires reconciliation or reauthentication"
        }
    }

    /**
     * Setting the same uid again is accepted and yields a copy; only a different uid conflicts.
     */
    fun withTrustedAccountUid(uid: Long): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        validateTrustedUid(uid)
        if (trustedAccountUid != null && trustedAccountUid != uid) {
            error("Trusted account identity cannot be replaced")
        }
        copyWith(trustedUid = uid)
    }

    /**
     * Binds the uid only while the registered key still equals
     * expectedRegisteredDeviceKeyMaterial; a mismatch throws instead of trusting a key that
     * changed in the meantime.
     */
    fun trustIdentityForRegisteredDevice(
        uid: Long,
        expectedRegisteredDeviceKeyMaterial: ByteArray,
    ): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        validateTrustedUid(uid)
        validateDeviceKeyMaterial(expectedRegisteredDeviceKeyMaterial, "Expected registered device key material")
        if (trustedAccountUid != null && trustedAccountUid != uid) {
            error("Trusted account identity cannot be replaced")
        }
        val currentRegistered = registeredDeviceKeyMaterialBytes
            ?: error("No registered device key is available")
        if (!currentRegistered.contentEquals(expectedRegisteredDeviceKeyMaterial)) {
            error("Registered device key changed during identity validation")
        }
        copyWith(trustedUid = uid)
    }

    /**
     * Stages pending device key material. The bytes are copied, so the caller keeps ownership of
     * [pendingDeviceKeyMaterial].
     */
    fun stageDeviceEnrollment(uid: Long, pendingDeviceKeyMaterial: ByteArray): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        validateTrustedUid(uid)
        validateDeviceKeyMaterial(pendingDeviceKeyMaterial,"Pending device key material")
        if (trustedAccountUid != null && trustedAccountUid != uid) {
            error("Trusted account identity cannot be replaced")
        }
        // Restaging the same bytes is accepted, so a repeated staging call succeeds; staging A
        // over a pending A works, while staging B over a pending A fails.
        val currentPending = pendingDeviceKeyMaterialBytes
        if (currentPending != null && !currentPending.contentEquals(pendingDeviceKeyMaterial)) {
            error("A different device enrollment is already pending")
        }
        val currentRegistered = registeredDeviceKeyMaterialBytes
        if (currentRegistered != null && currentRegistered.contentEquals(pendingDeviceKeyMaterial)) {
            error("Pending and registered device keys must be distinct")
        }
        // Also fixes the trusted uid when none was set yet.
        copyWith(pendingDeviceKeyMaterial = pendingDeviceKeyMaterial,trustedUid = uid)
    }

    /**
     * Moves the staged key material to the registered slot if it matches
     * [expectedPendingDeviceKeyMaterial]. The returned object holds its own copy.
     */
    fun promoteDeviceEnrollment(
        uid: Long,
        expectedPendingDeviceKeyMaterial: ByteArray,
    ): AccountLongLivedSecrets = synchronized(this) {
        checkOpen()
        validateTrustedUid(uid)
        validateDeviceKeyMaterial(expectedPendingDeviceKeyMaterial, "Expected pending device key material")
        // Unlike staging, a null trusted uid fails here, so staging, which sets the uid, must come
        // first.
        if (trustedAccountUid != uid) error("Trusted account identity does not match enrollment")
        val currentPending = pendingDeviceKeyMaterialBytes
            ?: error("No device enrollment is pending")
        if (!currentPending.contentEquals(expectedPendingDeviceKeyMaterial)) {
            error("Pending device enrollment changed before commit")
        }
        // The constructor copies currentPending, so the new instance owns its registered bytes,
        // and this instance keeps its own pending slot.
        copyWith(
            registeredDeviceKeyMaterial = currentPending,
            pendingDeviceKeyMaterial = null,
            trustedUid = uid,
        )
    }

    /** Returns independently owned copies of the held material. */
    internal fun copyMaterial(): AccountSecretMaterial = synchronized(this) {
        // Each byte array is copied while the journal reference is passed as it is; the copies
        // belong to the caller.
        checkOpen()
        AccountSecretMaterial(
            applicationRefreshToken = requireNotNull(applicationRefreshTokenBytes).copyOf(),
            imRefreshToken = imRefreshTokenBytes?.copyOf(),
            registeredDeviceKeyMaterial = registeredDeviceKeyMaterialBytes?.copyOf(),
            pendingDeviceKeyMaterial = pendingDeviceKeyMaterialBytes?.copyOf(),
            trustedAccountUid = trustedAccountUid,
            refreshJournal = refreshJournal,
        )
    }

    /**
     * Needs no checkOpen, since the fill and null steps are null-safe and a second close does
     * nothing; instances derived earlier keep their own arrays and stay open.
     */
    override fun close() = synchronized(this) {
        applicationRefreshTokenBytes?.fill(0)
        imRefreshTokenBytes?.fill(0)
        registeredDeviceKeyMaterialBytes?.fill(0)
        pendingDeviceKeyMaterialBytes?.fill(0)
        applicationRefreshTokenBytes = null
        imRefreshTokenBytes = null
        registeredDeviceKeyMaterialBytes = null
        pendingDeviceKeyMaterialBytes = null
    }

    /**
     * Keeps secrets out of logs and string templates.
     */
    override fun toString(): String = "AccountLongLivedSecrets(REDACTED)"

    /**
     * The defaults carry every current field over, and the constructor copies each array, so the
     * result shares no byte array with this instance.
     */
    private fun copyWith(
        applicationToken: ByteArray = requireNotNull(applicationRefreshTokenBytes),
        imToken: ByteArray? = imRefreshTokenBytes,
        registeredDeviceKeyMaterial: ByteArray? = registeredDeviceKeyMaterialBytes,
        pendingDeviceKeyMaterial: ByteArray? = pendingDeviceKeyMaterialBytes,
        trustedUid: Long? = trustedAccountUid,
        journal: RefreshTokenJournal? = refreshJournal,
    ): AccountLongLivedSecrets = AccountLongLivedSecrets(
        applicationToken,
        imToken,
        registeredDeviceKeyMaterial,
        pendingDeviceKeyMaterial,
        trustedUid,
        journal,
    )

    /**
     * The lock covers only the copy; decoding and the block run outside it, and the copy is zeroed
     * even if decoding or the block throws.
     */
    private fun <T> useUtf8Secret(bytes: ByteArray?, block: (String) -> T): T {
        val copy = synchronized(this) {
            checkOpen()
            requireNotNull(bytes).copyOf()
        }
        return try {
            block(decodeStrictUtf8(copy))
        } finally {
            copy.fill(0)
        }
    }

    /**
     * Null material gives the block null and leaves nothing to zero.
     */
    private fun <T> useOptionalMaterial(
        bytes: ByteArray?,
        block: (ByteArray?) -> T,
    ): T {
        val copy = synchronized(this) {
            checkOpen()
            bytes?.copyOf()
        }
        return try {
            block(copy)
        } finally {
            copy?.fill(0)
        }
    }

    /**
     * Only close sets the application token to null, so null here means the secrets were
     * destroyed.
     */
    private fun checkOpen() {
        check(applicationRefreshTokenBytes != null) { "Account secrets have been destroyed" }
    }

    companion object {
        /**
         * Validates and copies the given credentials into a new instance without a refresh journal.
         */
        fun create(
            applicationRefreshToken: String,
            deviceKeyMaterial: ByteArray? = null,
            imRefreshToken: String? = null,
            trustedAccountUid: Long? = null,
            pendingDeviceKeyMaterial: ByteArray? = null,
        ): AccountLongLivedSecrets {
            // Tokens pass through normalizedToken before encoding, so the size limits below apply
            // to the normalized form.
            val application = normalizedToken(applicationRefreshToken, "Application refresh token")
            val im = imRefreshToken?.let { normalizedToken(it,"IM refresh token") }
            val applicationBytes = application.toByteArray(Charsets.UTF_8)
            val imBytes = im?.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, not characters: 16384 ASCII characters pass, while
            // 8193 two-byte characters encode to 16386 bytes and fail.
            require(applicationBytes.size <= 16384) {
                "Application refresh token is too large"
            }
            require(imBytes == null || imBytes.size <= 16384) {
                "IM refresh token is too large"
            }
            deviceKeyMaterial?.let { validateDeviceKeyMaterial(it, "Registered device key material") }
            pendingDeviceKeyMaterial?.let { validateDeviceKeyMaterial(it, "Pending device key material") }
            if (deviceKeyMaterial != null && pendingDeviceKeyMaterial != null) {
                require(!deviceKeyMaterial.contentEquals(pendingDeviceKeyMaterial)) {
                    "Pending and registered device keys must be distinct"
                }
            }
            trustedAccountUid?.let { validateTrustedUid(it) }
            return try {
                // The journal is left null; enrollRefreshJournal can bind one later, once a
                // trusted uid is set.
                AccountLongLivedSecrets(applicationBytes,imBytes,deviceKeyMaterial,pendingDeviceKeyMaterial,trustedAccountUid)
            } finally {
                // The constructor has copied these, so the temporaries can be zeroed; the device
                // key arrays belong to the caller and are left untouched.
                applicationBytes.fill(0)
                imBytes?.fill(0)
            }
        }

    }
}
