/*
 * Plain value record of a recovery pass's counts, plus a flag marking that its group budget was
 * reached.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeRecoverySummary(
    val claimedGroups: Int,
    val resolvedObligations: Int,
    val retryScheduledObligations: Int,
    val exhaustedObligations: Int,
    val staleLeaseCompletions: Int,
    val groupBudgetReached: Boolean,
)
