/*
 * Reads SystemClock.uptimeMillis(), which leaves out deep sleep, as a () -> Long clock function.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import android.os.SystemClock

internal object UptimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()
}
