/*
 * OkHttp interceptor that passes each outgoing request to authenticateRequest, together with the
 * client version, the token provider and the optional device signer, and then sends the returned
 * request down the chain.
 */
package tech.pelmevex.matrixxchat.core.network

import okhttp3.Interceptor
import okhttp3.Response

class RequestAuthenticationInterceptor(
    private val clientVersion: String,
    private val accessTokenProvider: AccessTokenProvider,
    private val storedDeviceRequestSigner: StoredDeviceRequestSigner?,
) : Interceptor {
    /**
     * The request is rewritten before chain.proceed, so later interceptors and the network receive
     * only the authenticated request; a null signer is passed on as it is.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            authenticateRequest(
                original = chain.request(),
                clientVersion = clientVersion,
                accessTokenProvider = accessTokenProvider,
                storedDeviceRequestSigner = storedDeviceRequestSigner,
            ),
        )
}
