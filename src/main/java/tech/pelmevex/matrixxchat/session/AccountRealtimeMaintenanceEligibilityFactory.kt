/*
 * Declares one method that builds a realtime maintenance eligibility check for a given account id.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.RealtimeMaintenanceEligibility
import tech.pelmevex.matrixxchat.core.session.AccountId

interface AccountRealtimeMaintenanceEligibilityFactory {
    fun create(accountId: AccountId): RealtimeMaintenanceEligibility
}
