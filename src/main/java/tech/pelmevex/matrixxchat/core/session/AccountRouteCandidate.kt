package tech.pelmevex.matrixxchat.core.session

/** An account id paired with its opaque route reference. */
data class AccountRouteCandidate(
    val accountId: AccountId,
    val opaqueAccountRef: String,
) {
    /**
     * Construction fails for a malformed reference, so every candidate holds one that passes
     * AccountRouteReference.isValid.
     */
    init {
        require(AccountRouteReference.isValid(opaqueAccountRef)) {
            "Invalid opaque account reference"
        }
    }
}
