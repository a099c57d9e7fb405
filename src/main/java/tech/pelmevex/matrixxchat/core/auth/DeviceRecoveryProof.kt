/*
 * Holds recovery tokens for device reverification and can only be built through create. create
 * trims each token, treats a blank token as absent, and requires a phone or email token, so an MFA
 * token alone fails. toString hides the values, so logging the object never shows a token.
 */
package tech.pelmevex.matrixxchat.core.auth

class DeviceRecoveryProof private constructor(
    internal val phoneToken: String?,
    internal val emailToken: String?,
    internal val mfaToken: String?,
) {
    override fun toString(): String = "DeviceRecoveryProof(REDACTED)"

    companion object {
        fun create(
            phoneToken: String? = null,
            emailToken: String? = null,
            mfaToken: String? = null,
        ): DeviceRecoveryProof {
            val phone = normalizedOptionalToken(phoneToken, "Phone recovery token")
            val email = normalizedOptionalToken(emailToken, "Email recovery token")
            val mfa = normalizedOptionalToken(mfaToken, "MFA token")
            require(phone != null || email != null) {
                "A phone or email recovery token is required"
            }
            return DeviceRecoveryProof(
                phoneToken = phone,
                emailToken = email,
                mfaToken = mfa,
            )
        }
    }
}
