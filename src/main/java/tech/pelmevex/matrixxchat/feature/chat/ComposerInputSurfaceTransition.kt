/*
 * Result of a surface switch: the new surface, how many are visible, and whether one closed.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal data class ComposerInputSurfaceTransition(
    val surface: ComposerInputSurface,
    val visibleSurfaceCount: Int,
    val closedPreviousSurface: Boolean,
)
