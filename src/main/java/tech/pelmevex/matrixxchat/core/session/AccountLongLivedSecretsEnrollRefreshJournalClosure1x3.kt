/*
 * Function object that passes the token string it is given to validateJournalToken and returns
 * nothing.
 */
package tech.pelmevex.matrixxchat.core.session

internal object AccountLongLivedSecretsEnrollRefreshJournalClosure1x3 : (String) -> Unit {
    override fun invoke(token: String) {
        validateJournalToken(token)
    }
}
