/*
 * Single-method interface that returns the current accessibility snapshot on demand.
 */
package tech.pelmevex.matrixxchat.system

public fun interface SystemAccessibilitySnapshotProvider {
    public fun snapshot(): SystemAccessibilitySnapshot
}
