/*
 * Sends one refresh request for either token family over a tightly configured OkHttp client and
 * turns the outcome into a SessionRefreshResult. Both public entry points go through refresh.
 * Under the lifecycle lock, refresh checks for closure, takes the attempt's token, builds a
 * size-capped JSON body and enqueues the call. The callback caps the response size, decodes it as
 * strict UTF-8 and hands it to SessionRefreshProtocol.decode. close takes the same lock and sets
 * the same flag, so a later refresh resumes with CLIENT_CLOSED instead of dispatching, and
 * cancelling the coroutine cancels the call in flight.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class SessionRefreshClient internal constructor(
    private val environment: ValidatedRuntimeEnvironment,
    private val client: OkHttpClient,
) : AutoCloseable {
    /**
     * Guards closed; refresh dispatches and close shuts down while holding this lock, so no call
     * can be enqueued on a dispatcher that close has already shut down.
     */
    private val lifecycle = Any()
    private var closed = false

    suspend fun refreshApplication(attempt: ApplicationRefreshAttempt): SessionRefreshResult = refresh(attempt)
    suspend fun refreshIm(attempt: ImRefreshAttempt): SessionRefreshResult = refresh(attempt)

    private suspend fun refresh(attempt: SessionRefreshAttempt): SessionRefreshResult {
        // Throws if the coroutine is already cancelled, before any lock is taken or any token is
        // taken from the attempt.
        currentCoroutineContext().ensureActive()
        return suspendCancellableCoroutine { continuation ->
            synchronized(lifecycle) {
                if (closed) {
                    continuation.resume(SessionRefreshResult.NotDispatched(attempt.family, RefreshNotDispatchedReason.CLIENT_CLOSED))
                    return@suspendCancellableCoroutine
                }
                // A continuation cancelled before this point leaves without calling takeToken, so
                // cancellation here never uses up the attempt.
                if (!continuation.isActive) return@suspendCancellableCoroutine
                // A null token is reported as ATTEMPT_CONSUMED and nothing is sent.
                val consumed = attempt.takeToken()
                if (consumed == null) {
                    continuation.resume(SessionRefreshResult.NotDispatched(attempt.family, RefreshNotDispatchedReason.ATTEMPT_CONSUMED))
                    return@suspendCancellableCoroutine
                }
                // The limit applies to UTF-8 bytes after JSON escaping, e.g. a 20-character ASCII
                // token gives 40 bytes, far below 16384.
                val requestBytes = buildJsonObject { put("refresh_token", consumed) }.toString().toByteArray(Charsets.UTF_8)
                if (requestBytes.size > SessionRefreshProtocol.MAX_REQUEST_BYTES) {
                    continuation.resume(SessionRefreshResult.NotDispatched(attempt.family, RefreshNotDispatchedReason.REQUEST_TOO_LARGE))
                    return@suspendCancellableCoroutine
                }
                // The family picks both the path and the base URL; the two are joined by plain
                // concatenation, and neither path starts with a slash.
                val path = when (attempt.family) {
                    SessionTokenFamily.APPLICATION -> SessionRefreshProtocol.APPLICATION_PATH
                    SessionTokenFamily.IM -> SessionRefreshProtocol.IM_PATH
                }
                val baseUrl = when (attempt.family) {
                    SessionTokenFamily.APPLICATION -> environment.authBaseUrl
                    SessionTokenFamily.IM -> environment.imHttpBaseUrl
                }
                // Each call gets a fresh random X-Request-ID, and no-store asks intermediaries not
                // to cache the token exchange.
                val request = Request.Builder().url("$baseUrl$path")
                    .header("Accept", "application/json").header("Cache-Control", "no-store")
                    .header("X-Request-ID", UUID.randomUUID().toString())
                    .header("X-Client-Platform", "android").header("client-version", environment.clientVersion)
                    .post(OneShotRefreshBody(requestBytes)).build()
                val call = client.newCall(request)
                // Cancelling the coroutine cancels the call; the resulting onFailure resume is
                // then ignored by the already cancelled continuation.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Any transport failure, timeouts included, is reported as unknown,
                        // because the request may still have reached the server.
                        continuation.resume(SessionRefreshResult.OutcomeUnknown(attempt.family, RefreshUnknownReason.TRANSPORT))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val result = try {
                            response.use {
                                val source = it.body.source()
                                // Being able to buffer one byte past the limit means the body is too large.
                                if (source.request(SessionRefreshProtocol.MAX_RESPONSE_BYTES + 1L)) {
                                    SessionRefreshResult.OutcomeUnknown(attempt.family, RefreshUnknownReason.RESPONSE_TOO_LARGE)
                                } else {
                                    val bytes = source.readByteArray()
                                    // REPORT makes malformed bytes throw instead of being replaced
                                    // with substitute characters, so a damaged body ends as
                                    // CONTRACT.
                                    val text = Charsets.UTF_8.newDecoder()
                                        .onMalformedInput(CodingErrorAction.REPORT)
                                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                                        .decode(ByteBuffer.wrap(bytes)).toString()
                                    // The consumed old token goes to decode so it can reject a
                                    // response that returns the same refresh token.
                                    SessionRefreshProtocol.decode(attempt.family, attempt.expectedUid, consumed, it.code, text)
                                }
                            }
                        } catch (_: CharacterCodingException) {
                            // CharacterCodingException is a subclass of IOException, so its clause
                            // must come first or bad UTF-8 would be reported as TRANSPORT.
                            SessionRefreshResult.OutcomeUnknown(attempt.family, RefreshUnknownReason.CONTRACT)
                        } catch (_: IOException) {
                            SessionRefreshResult.OutcomeUnknown(attempt.family, RefreshUnknownReason.TRANSPORT)
                        } catch (_: Exception) {
                            SessionRefreshResult.OutcomeUnknown(attempt.family, RefreshUnknownReason.CONTRACT)
                        }
                        // Every branch above produces a result, so the continuation is resumed
                        // exactly once per response.
                        continuation.resume(result)
                    }
                })
            }
        }
    }

    /**
     * Idempotent: calls that are queued or running are cancelled and end in onFailure, pooled
     * connections are closed and the client's executor stops taking work.
     */
    override fun close() = synchronized(lifecycle) {
        if (!closed) { closed = true; client.dispatcher.cancelAll(); client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
    }

    /**
     * Keeps the environment and client out of logs and string output.
     */
    override fun toString(): String = "SessionRefreshClient(REDACTED)"

    companion object {
        fun create(environment: ValidatedRuntimeEnvironment): SessionRefreshClient =
            SessionRefreshClient(environment, newHttpClient())

        /**
         * No retries, redirects, authenticators, cookies or cache, so each call is sent once to
         * the built URL only, and a 3xx reaches decode as an HTTP outcome; the whole call is
         * capped at 45 seconds.
         */
        internal fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
            .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .cookieJar(CookieJar.NO_COOKIES).cache(null)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()
    }
}
