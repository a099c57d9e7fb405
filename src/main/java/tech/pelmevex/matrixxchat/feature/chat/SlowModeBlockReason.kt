/*
 * Names the reasons sending may be blocked; any value except NONE makes blocksSend true.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal enum class SlowModeBlockReason {
    NONE,
    COUNTDOWN,
    PERMISSION,
    UNTRUSTED,
}
