/*
 * Cancel-slide progress from 0 to 1, and whether the slide reached the cancel threshold.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal data class ComposerRecordingGestureEvaluation(
    val cancelProgress: Float,
    val cancelArmed: Boolean,
)
