/*
 * Captures whether TalkBack is on and whether motion should be reduced.
 */
package tech.pelmevex.matrixxchat.system

public data class SystemAccessibilitySnapshot(
    val talkBackEnabled: Boolean,
    val reducedMotion: Boolean,
)
