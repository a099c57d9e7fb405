/*
 * Reads the system accessibility state anew on each snapshot call: TalkBack counts as on only when
 * the manager exists and both isEnabled and isTouchExplorationEnabled are true, and reduced motion
 * is reported when ValueAnimator.areAnimatorsEnabled() is false.
 */
package tech.pelmevex.matrixxchat.system

import android.animation.ValueAnimator
import android.content.Context
import android.view.accessibility.AccessibilityManager

class AndroidSystemAccessibilitySnapshotProvider(
    context: Context,
) : SystemAccessibilitySnapshotProvider {
    private val applicationContext = context.applicationContext

    override fun snapshot(): SystemAccessibilitySnapshot {
        val accessibilityManager = applicationContext.getSystemService(AccessibilityManager::class.java)
        return SystemAccessibilitySnapshot(
            talkBackEnabled = accessibilityManager?.let { it.isEnabled && it.isTouchExplorationEnabled } == true,
            reducedMotion = ValueAnimator.areAnimatorsEnabled().not(),
        )
    }
}
