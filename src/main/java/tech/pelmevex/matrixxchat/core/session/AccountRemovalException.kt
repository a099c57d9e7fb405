/*
 * Exception raised when account removal cleanup fails, carrying the count of failed steps.
 */
package tech.pelmevex.matrixxchat.core.session

class AccountRemovalException internal constructor(failureCount: Int) : IllegalStateException(
    "Account removal did not complete ($failureCount cleanup step(s) failed)",
)
