/*
 * Holds a drag offset on two axes plus a dismiss flag, and throws IllegalArgumentException on
 * construction when either offset is non-finite.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaDragState(
    val dragXdp: Float = 0f,
    val dragYdp: Float = 0f,
    val dismissArmed: Boolean = false,
) {
    init {
        require(dragXdp.isFinite() && dragYdp.isFinite()) {
            "Media drag offsets must be finite"
        }
        // An unarmed state still accepts any finite offset, including negative or short vertical
        // drags.
        require(!dismissArmed || dragYdp >= MediaViewerGesturePolicy.DISMISS_DISTANCE_DP) {
            "Dismiss can only arm at or beyond the distance threshold"
        }
    }
}
