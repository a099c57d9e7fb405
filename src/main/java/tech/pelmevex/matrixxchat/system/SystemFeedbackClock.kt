/*
 * Single-method interface that returns a current time in milliseconds.
 */
package tech.pelmevex.matrixxchat.system

public fun interface SystemFeedbackClock {
    public fun nowMillis(): Long
}
