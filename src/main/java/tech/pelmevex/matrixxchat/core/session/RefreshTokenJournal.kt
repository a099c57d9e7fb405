/*
 * Refresh token state for one binding: a required APPLICATION slot and an optional IM slot,
 * addressed by family, with contents hidden from toString.
 */
package tech.pelmevex.matrixxchat.core.session

data class RefreshTokenJournal(
    val binding: RefreshSessionBinding,
    val application: RefreshTokenSlot,
    val im: RefreshTokenSlot?,
) {
    fun slot(family: RefreshTokenFamily): RefreshTokenSlot? = if (family == RefreshTokenFamily.APPLICATION) application else im
    /**
     * Returns a copy with one slot replaced; any family other than APPLICATION writes the im slot.
     */
    fun withSlot(family: RefreshTokenFamily, slot: RefreshTokenSlot) = if (family == RefreshTokenFamily.APPLICATION) copy(application = slot) else copy(im = slot)
    override fun toString() = "RefreshTokenJournal(REDACTED)"
}
