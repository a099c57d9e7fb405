/*
 * Pure rules for picking the active composer input surface; a null result from the text-field
 * rules means keep the current surface.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal object ComposerInputSurfacePolicy {
    fun fromTextFieldFocus(current: ComposerInputSurface, isFocused: Boolean): ComposerInputSurface? =
        if (isFocused && current == ComposerInputSurface.NONE) {
            ComposerInputSurface.IME
        } else {
            null
        }

    fun fromTextFieldPress(current: ComposerInputSurface): ComposerInputSurface? =
        if (current != ComposerInputSurface.IME) ComposerInputSurface.IME else null

    /**
     * Any request is accepted; for example, EMOJI to IME reports one visible surface and
     * closedPreviousSurface true, while NONE to IME reports false.
     */
    fun switch(
        current: ComposerInputSurface,
        requested: ComposerInputSurface,
    ): ComposerInputSurfaceTransition = ComposerInputSurfaceTransition(
        surface = requested,
        visibleSurfaceCount = if (requested == ComposerInputSurface.NONE) 0 else 1,
        closedPreviousSurface = current != ComposerInputSurface.NONE && current != requested,
    )
}
