/*
 * Account identity as the server sends it; account_id arrives in snake_case JSON.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountInfoData(
    @SerialName("account_id") val accountId: String,
    val uid: Long,
)
