package tech.pelmevex.matrixxchat.core.session

sealed interface AccountSessionState {
    data object SignedOut : AccountSessionState

    /**
     * fromAccountId is null when the switch starts from no active account.
     */
    data class Switching(val fromAccountId: AccountId?, val toAccountId: AccountId) : AccountSessionState

    /** generation grows with every publish, so a reload of the same account is distinguishable. */
    data class Active(val accountId: AccountId, val generation: Long) : AccountSessionState
}
