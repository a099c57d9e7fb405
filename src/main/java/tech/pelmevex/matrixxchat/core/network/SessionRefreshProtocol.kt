/*
 * Checks a refresh response for either token family and maps it to a SessionRefreshResult. decode
 * first checks the HTTP status, then parses the body with BoundedRefreshJson and hands it to
 * application or im. Every failed check in those helpers throws, and decode's catch turns any
 * throw into OutcomeUnknown with CONTRACT. The typed accessors reject missing keys, the wrong JSON
 * type and quoted numbers, so a body of the wrong shape can never yield a rotated result.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

internal object SessionRefreshProtocol {
    const val APPLICATION_PATH = "v1/sessions/refresh"
    const val IM_PATH = "app/api/auth/token/refresh"
    /**
     * Limits are in bytes: the request is measured after UTF-8 encoding, the response before
     * decoding.
     */
    const val MAX_REQUEST_BYTES = 16 * 1024
    const val MAX_RESPONSE_BYTES = 64 * 1024

    fun decode(family: SessionTokenFamily, expectedUid: Long?, oldRefresh: String, http: Int, body: String): SessionRefreshResult {
        // Only the application family accepts 401; for example, IM with 401 or either family with
        // 500 returns HTTP.
        if (http != 200 && !(family == SessionTokenFamily.APPLICATION && http == 401)) return SessionRefreshResult.OutcomeUnknown(family, RefreshUnknownReason.HTTP)
        return try {
            val json = BoundedRefreshJson(body).read()
            when (family) {
                SessionTokenFamily.APPLICATION -> application(json, oldRefresh, http)
                // An IM attempt with a null expectedUid throws here and ends as CONTRACT.
                SessionTokenFamily.IM -> im(json, oldRefresh, requireNotNull(expectedUid))
            }
        } catch (_: Exception) { SessionRefreshResult.OutcomeUnknown(family, RefreshUnknownReason.CONTRACT) }
    }

    private fun application(root: JsonObject, oldRefresh: String, http: Int): SessionRefreshResult {
        // A 401 means reauthentication only when ok is false and error.code is invalid_grant; any
        // other 401 body is CONTRACT.
        if (http == 401) {
            require(!boolean(root, "ok")); require(string(root.obj("error"), "code") == "invalid_grant")
            return SessionRefreshResult.ReauthenticationRequired(SessionTokenFamily.APPLICATION)
        }
        require(boolean(root, "ok")); val data = root.obj("data")
        val access = validateRefreshToken(string(data, "access_token")); val refresh = validateRefreshToken(string(data, "refresh_token"))
        // A rotation must return a new refresh token that also differs from the access token.
        require(refresh != oldRefresh && access != refresh); require(string(data, "token_type") == "Bearer")
        val expires = integer(data, "expires_in"); require(expires > 0L)
        return SessionRefreshResult.ApplicationRotated(access, refresh, expires)
    }

    private fun im(root: JsonObject, oldRefresh: String, expectedUid: Long): SessionRefreshResult {
        val code = integer(root, "code")
        // The IM service reports an expired session inside a 200 response; a 403 with any other
        // msg fails the next check and ends as CONTRACT.
        if (code == 403L && string(root, "msg") == "invalid_token") return SessionRefreshResult.ReauthenticationRequired(SessionTokenFamily.IM)
        require(code == 0L); val data = root.obj("data")
        val access = validateRefreshToken(string(data, "access_token")); val refresh = validateRefreshToken(string(data, "refresh_token"))
        require(refresh != oldRefresh && access != refresh); require(integer(data, "uid") == expectedUid)
        // The camelCase copies are optional, but when present they must hold the same tokens.
        listOf("accessToken" to access, "refreshToken" to refresh).forEach { (key, value) -> require(!data.containsKey(key) || string(data, key) == value) }
        return SessionRefreshResult.ImRotated(access, refresh, expectedUid)
    }

    /**
     * A missing key or a non-object value makes the cast throw.
     */
    private fun JsonObject.obj(key: String): JsonObject = this[key] as JsonObject
    /**
     * A bare number such as 5 fails isString and throws.
     */
    private fun string(json: JsonObject, key: String): String = (json[key] as JsonPrimitive).also { require(it.isString) }.content
    /**
     * A quoted "5" is rejected, and 5.5 gives a null longOrNull, which throws.
     */
    private fun integer(json: JsonObject, key: String): Long = requireNotNull((json[key] as JsonPrimitive).also { require(!it.isString) }.longOrNull)
    private fun boolean(json: JsonObject, key: String): Boolean = requireNotNull((json[key] as JsonPrimitive).also { require(!it.isString) }.booleanOrNull)
}
