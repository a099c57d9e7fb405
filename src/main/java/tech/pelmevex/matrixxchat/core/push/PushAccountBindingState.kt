package tech.pelmevex.matrixxchat.core.push

/**
 * Account binding state for push registrations.
 *
 * The desired registration is allowed to be absent only while stale acknowledged or uncertain refs
 * are still being withdrawn. An in-flight or uncertain register stays represented until an
 * acknowledgement makes it a cleanup target. This is an exact retained model, not a lossy evictor:
 * construction fails rather than dropping an unregister target.
 */
class PushAccountBindingState private constructor(
    val desired: PushRegistrationRef?,
    acknowledgedRefs: Set<PushRegistrationRef>,
    uncertainRefs: Set<PushRegistrationRef>,
    val activeOperation: PushBindingOperation?,
) {
    /**
     * Defensive copies, so a mutable set passed in by a caller cannot change this state after
     * validation.
     */
    val acknowledged: Set<PushRegistrationRef> = acknowledgedRefs.toSet()
    val uncertain: Set<PushRegistrationRef> = uncertainRefs.toSet()

    init {
        val referenced = referencedRegistrations()
        // Upper bound on registrations a single account may keep referenced.
        require(referenced.size <= 32) {
            "Push binding exceeded the retained registration safety bound"
        }
        // A ref must sit in exactly one of the two sets; nextAction and complete rely on this to
        // move a ref between them without duplicates.
        require(acknowledged.intersect(uncertain).isEmpty()) {
            "A push registration cannot be both acknowledged and uncertain"
        }
        // Grouping also covers desired and the active target, so a new desired ref whose provider
        // and generation match a retained ref with another digest fails construction.
        val groups = referenced.groupBy { it.provider to it.generation }
        require(groups.values.none { refs -> refs.map(PushRegistrationRef::digest).distinct().size > 1 }) {
            "A push provider generation cannot identify multiple registration values"
        }
        activeOperation?.let { operation ->
            when (operation.type) {
                // claimNext adds a register target to uncertain before publishing the operation,
                // so a restored state without that fence is rejected.
                PushBindingActionType.REGISTER ->
                    require(operation.target in uncertain) {
                        "Active register target must be fenced as uncertain"
                    }
                PushBindingActionType.UNREGISTER ->
                    require(operation.target in acknowledged || operation.target in uncertain) {
                        "Active unregister target is not retained"
                    }
            }
        }
    }

    /** Replace the desired registration and automatically withdraw all other known or uncertain refs. */
    fun withDesired(registration: PushRegistrationRef): PushAccountBindingState =
        create(
            desired = registration,
            acknowledged = acknowledged,
            uncertain = uncertain,
            activeOperation = activeOperation,
        )

    /**
     * Cancel enrollment but retain any in-flight or known provider refs so that they are still
     * withdrawn by later unregister actions.
     */
    fun requestRemoval(): PushAccountBindingState =
        create(
            desired = null,
            acknowledged = acknowledged,
            uncertain = uncertain,
            activeOperation = activeOperation,
        )

    /** Smallest deterministic safe action to run next; null while an operation is uncertain. */
    fun nextAction(): PushBindingAction? {
        // Any active operation blocks all actions, including one left by RESULT_UNKNOWN until
        // complete is called for it.
        if (activeOperation != null) return null
        // Registering the desired ref comes before any withdrawal; a desired ref that is only
        // uncertain is offered for registration again.
        desired?.takeIf { it !in acknowledged }?.let {
            return PushBindingAction(PushBindingActionType.REGISTER, it)
        }

        // Stale refs are ordered by generation, then provider, so the lowest generation is
        // withdrawn first and the choice is repeatable. Refs equal in both keys keep the set's
        // iteration order.
        val staleTarget = (acknowledged + uncertain)
            .asSequence()
            .filter { it != desired }
            .sortedWith(compareBy(PushRegistrationRef::generation, PushRegistrationRef::provider))
            .firstOrNull()
        return staleTarget?.let { PushBindingAction(PushBindingActionType.UNREGISTER, it) }
    }

    /**
     * Start one operation and fence its exact target. A register may apply server side before the
     * caller observes success, so every register remains uncertain until it is confirmed.
     */
    fun claimNext(owner: String): PushBindingClaim {
        // The owner is checked before any state change, so a bad owner throws even when there is
        // nothing to claim.
        require(OPERATION_OWNER_PATTERN.matches(owner)) { "Invalid push operation owner" }
        // With no action to run, the same state comes back and no fence is added.
        val action = nextAction() ?: return PushBindingClaim(this, operation = null)
        val operation = PushBindingOperation(owner, action.type, action.target)
        val nextUncertain = when (action.type) {
            PushBindingActionType.REGISTER -> uncertain + action.target
            PushBindingActionType.UNREGISTER -> uncertain
        }
        return PushBindingClaim(
            state = create(
                desired = desired,
                acknowledged = acknowledged,
                uncertain = nextUncertain,
                activeOperation = operation,
            ),
            operation = operation,
        )
    }

    /**
     * An operation that is not the active one yields `accepted = false` and leaves the state
     * unchanged. `RESULT_UNKNOWN` also preserves fences because the write may or may not have applied.
     */
    fun complete(
        operation: PushBindingOperation,
        outcome: PushBindingOperationOutcome,
    ): PushBindingCompletion {
        // Data class equality means owner, type and target must all match; a completion from an
        // older claim is a no-op.
        if (operation != activeOperation) {
            return PushBindingCompletion(this, accepted = false)
        }

        val nextAcknowledged = acknowledged.toMutableSet()
        val nextUncertain = uncertain.toMutableSet()
        when (operation.type) {
            PushBindingActionType.REGISTER -> when (outcome) {
                PushBindingOperationOutcome.CONFIRMED -> {
                    nextUncertain.remove(operation.target)
                    nextAcknowledged.add(operation.target)
                }
                // An earlier register of the same ref may have applied, so the fence is kept; while
                // the ref is still desired, nextAction offers the register again.
                PushBindingOperationOutcome.DEFINITELY_NOT_APPLIED,
                // The target stays uncertain, so it can later be withdrawn or registered again.
                PushBindingOperationOutcome.RESULT_UNKNOWN -> Unit
            }
            PushBindingActionType.UNREGISTER -> when (outcome) {
                PushBindingOperationOutcome.CONFIRMED -> {
                    nextAcknowledged.remove(operation.target)
                    nextUncertain.remove(operation.target)
                }
                // The ref stays retained, so the next nextAction call offers the same unregister
                // again.
                PushBindingOperationOutcome.DEFINITELY_NOT_APPLIED,
                PushBindingOperationOutcome.RESULT_UNKNOWN -> Unit
            }
        }

        // Clearing activeOperation here is what lets nextAction return an action again.
        return PushBindingCompletion(
            state = create(
                desired = desired,
                acknowledged = nextAcknowledged,
                uncertain = nextUncertain,
                activeOperation = null,
            ),
            accepted = true,
        )
    }

    /** Every registration this state still refers to. */
    fun referencedRegistrations(): Set<PushRegistrationRef> = buildSet {
        desired?.let(::add)
        addAll(acknowledged)
        addAll(uncertain)
        // The active target is counted even though init also requires it to sit in acknowledged or
        // uncertain.
        activeOperation?.let { add(it.target) }
    }

    /**
     * True only when no provider ref could still need withdrawing.
     */
    fun safeToForgetAccount(): Boolean =
        desired == null && acknowledged.isEmpty() && uncertain.isEmpty() && activeOperation == null

    /**
     * Only presence and counts are printed, so registration values stay out of logs.
     */
    override fun toString(): String =
        "PushAccountBindingState(desired=${desired != null}, acknowledged=${acknowledged.size}, " +
            "uncertain=${uncertain.size}, activeOperation=${activeOperation?.type})"

    companion object {
        fun empty(): PushAccountBindingState = create(
            desired = null,
            acknowledged = emptySet(),
            uncertain = emptySet(),
            activeOperation = null,
        )

        /** Rebuilds a validated state from stored values; the constructor stays private. */
        fun restore(
            desired: PushRegistrationRef?,
            acknowledged: Set<PushRegistrationRef>,
            uncertain: Set<PushRegistrationRef>,
            activeOperation: PushBindingOperation?,
        ): PushAccountBindingState = create(
            desired = desired,
            acknowledged = acknowledged,
            uncertain = uncertain,
            activeOperation = activeOperation,
        )

        private fun create(
            desired: PushRegistrationRef?,
            acknowledged: Set<PushRegistrationRef>,
            uncertain: Set<PushRegistrationRef>,
            activeOperation: PushBindingOperation?,
        ): PushAccountBindingState = PushAccountBindingState(
            desired = desired,
            acknowledgedRefs = acknowledged,
            uncertainRefs = uncertain,
            activeOperation = activeOperation,
        )
    }
}
