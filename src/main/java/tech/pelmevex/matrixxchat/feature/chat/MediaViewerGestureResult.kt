/*
 * The outcome of a gesture step: a new state, a new state plus a request to load adjacent media,
 * or a command to close the viewer.
 */
package tech.pelmevex.matrixxchat.feature.chat

sealed interface MediaViewerGestureResult {
    data class Updated(val state: MediaViewerUiState) : MediaViewerGestureResult
    data class LoadAdjacent(
        val state: MediaViewerUiState,
        val request: MediaAdjacentLoadRequest
    ) : MediaViewerGestureResult
    data class Dismiss(val command: MediaDismissCommand) : MediaViewerGestureResult
}
