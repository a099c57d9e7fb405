/*
 * Holds an external intent's action, opaque account reference and raw target, and rejects targets
 * over 512 characters at construction.
 */
package tech.pelmevex.matrixxchat.core.session

data class ExternalIntentRouteRequest(
    val action: ExternalIntentAction,
    val opaqueAccountRef: String,
    val target: String,
) {
    init {
        require(target.length <= MAX_TARGET_LENGTH) { "External target is too long" }
    }

    companion object {
        const val MAX_TARGET_LENGTH = 512
    }
}
