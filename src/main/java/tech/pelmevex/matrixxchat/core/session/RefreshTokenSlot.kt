/*
 * Holds one refresh slot's generation, state and optional attempt id, and rejects inconsistent
 * combinations at construction.
 */
package tech.pelmevex.matrixxchat.core.session

import java.util.UUID

data class RefreshTokenSlot(
    val generation: Long,
    val state: RefreshTokenState,
    val attemptId: UUID?,
) {
    init {
        require(generation >= 0) { "Invalid refresh generation" }
        // Only READY slots lack an attempt id.
        require((state == RefreshTokenState.READY) == (attemptId == null)) { "Invalid refresh attempt state" }
        require(attemptId != UUID(0L, 0L)) { "Invalid refresh attempt identity" }
    }
}
