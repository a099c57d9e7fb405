/*
 * Reloads an account's runtime after enrollment is committed; the coordinator wraps any failure
 * other than cancellation.
 */
package tech.pelmevex.matrixxchat.core.auth

import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

fun interface DeviceEnrollmentRuntimeReloader {
    suspend fun reload(
        accountId: AccountId,
        accessToken: SessionAccessToken,
    )
}
