package tech.pelmevex.matrixxchat.core.push

/** A single active fenced operation claimed by an owner. */
data class PushBindingOperation(
    val owner: String,
    val type: PushBindingActionType,
    val target: PushRegistrationRef,
) {
    /**
     * Checked again here so restored or hand-built operations follow the same owner rule as
     * claimNext.
     */
    init {
        require(OPERATION_OWNER_PATTERN.matches(owner)) { "Invalid push operation owner" }
    }
}
