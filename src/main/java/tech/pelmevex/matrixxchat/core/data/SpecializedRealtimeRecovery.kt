/*
 * Turns transport failures into recovery results and sets size caps for group recovery. The scope
 * string prefixes each failure code: with scope "x", a 404 gives "x_http_404", while any other
 * status, or none at all, gives "x_transport_failure".
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.httpStatusCodeOrNull

// Only an HTTP 404 marks the capability as unavailable; every other failure is retried.
internal fun Throwable.asTransportResult(
    scope: String,
): RealtimeRecoveryExecutionResult = when (httpStatusCodeOrNull()) {
    404 ->
        RealtimeRecoveryExecutionResult.CapabilityUnavailable("${scope}_http_404")
    else -> RealtimeRecoveryExecutionResult.Retryable("${scope}_transport_failure")
}

private const val MAX_GROUP_THREAD_ROWS = 1001

private const val MAX_GROUP_READ_TARGETS = 256

private const val MAX_GROUP_READ_MEMBERS = 100_000

private const val MAX_THREAD_NAME_CHARS = 256

private const val MAX_THREAD_PREVIEW_CHARS = 4096

private const val MAX_THREAD_ICON_CHARS = 64

private const val MAX_THREAD_ICON_COLOR_CHARS = 32

private const val MAX_MEMBER_NAME_CHARS = 512

private const val MAX_MEMBER_ICON_CHARS = 4096
