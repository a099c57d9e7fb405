/*
 * Lists four retry outcomes. NotRetryable is what MessageRepository.retryFailedMessage returns by
 * default. MediaPreparationFailed and Queued both carry an operation id and a cmid.
 */
package tech.pelmevex.matrixxchat.core.data

/**
 * 区分保持原消息不变的安全 guard 与耐久重试意图的接收。
 */
sealed interface MessageRetryResult {
    data object SkippedUnauthenticated : MessageRetryResult

    /** 媒体准备失败；[retryAvailable] 表示是否仍可重试。 */
    data class MediaPreparationFailed(
        val operationId: String,
        val cmid: String,
        val retryAvailable: Boolean,
    ) : MessageRetryResult

    data object NotRetryable : MessageRetryResult

    data class Queued(
        val operationId: String,
        val cmid: String,
    ) : MessageRetryResult
}
