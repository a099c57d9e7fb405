/*
 * Result of ArchivePullPolicy.evaluate: the clamped progress plus the armed, filter-change and
 * feedback flags.
 */
package tech.pelmevex.matrixxchat.feature.conversations

internal data class ArchivePullEvaluation(
    val progressPercent: Float,
    val armed: Boolean,
    val filterChangeEligible: Boolean,
    val emitFeedback: Boolean,
)
