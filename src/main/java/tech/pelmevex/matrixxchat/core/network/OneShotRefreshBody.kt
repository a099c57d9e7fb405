package tech.pelmevex.matrixxchat.core.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A JSON body OkHttp may write only once, so a refresh token is never sent again by a transparent
 * retry.
 */
internal class OneShotRefreshBody(
    private val bytes: ByteArray,
) : RequestBody() {
    override fun contentType(): MediaType = "application/json; charset=utf-8".toMediaType()

    override fun contentLength(): Long = bytes.size.toLong()

    /**
     * OkHttp skips transparent retries and redirects for a one-shot body, so a failed send reaches
     * the caller instead.
     */
    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        sink.write(bytes)
    }
}
