package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create

/** Builds the authenticated OkHttp client and the Retrofit APIs of one IM origin. */
object NetworkClientFactory {
    /**
     * Upper bound for the header value; longer versions fail validateClientVersion.
     */
    private const val MAX_CLIENT_VERSION_LENGTH = 64

    /** Letters, digits and `.`, `_`, `+`, `-`, starting with a letter or digit, as sent in a header. */
    private val CLIENT_VERSION_PATTERN = Regex("[0-9A-Za-z][0-9A-Za-z._+-]*")

    /**
     * Encodes defaults so contract versions always reach the server, leaves nulls out and
     * tolerates response fields the client does not know.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /**
     * Throws IllegalArgumentException on failure. For example, "1.2.0-beta+3" passes, while "-1.0"
     * fails because it must start with a letter or digit.
     */
    fun validateClientVersion(clientVersion: String) {
        require(
            clientVersion.length <= MAX_CLIENT_VERSION_LENGTH &&
                CLIENT_VERSION_PATTERN.matches(clientVersion),
        ) { "Client version is invalid" }
    }

    internal fun createClient(
        baseUrl: String,
        clientVersion: String,
        accessTokenStore: AccessTokenProvider,
        storedDeviceSigner: StoredDeviceRequestSigner?,
    ): ImNetworkClient {
        // Validated before anything is built, so a bad version never yields a client.
        validateClientVersion(clientVersion)
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(RequestAuthenticationInterceptor(clientVersion, accessTokenStore, storedDeviceSigner))
            .build()
        // Retrofit rejects a baseUrl whose path does not end in a slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(json.asConverterFactory("application/json; charset=utf-8".toMediaType()))
            .build()
        // Every API shares this Retrofit and OkHttp client, and with them one interceptor and
        // connection pool.
        return ImNetworkClient(
            api = retrofit.create(),
            deviceEnrollmentApi = retrofit.create(),
            messageMutationApi = retrofit.create(),
            syncVNextApi = retrofit.create(),
            conversationListMutationApi = retrofit.create(),
            groupRecoveryApi = retrofit.create(),
            httpClient = httpClient,
        )
    }
}
