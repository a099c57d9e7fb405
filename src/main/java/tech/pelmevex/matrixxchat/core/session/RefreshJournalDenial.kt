/*
 * Reasons a refresh journal transition can be refused, carried by RefreshJournalRejected.
 */
package tech.pelmevex.matrixxchat.core.session

enum class RefreshJournalDenial { MISSING_ACCOUNT, NOT_ENROLLED, BINDING_CHANGED, FAMILY_UNAVAILABLE, CONSUMPTION_UNCERTAIN, REAUTHENTICATION_REQUIRED, STALE_CLAIM, GENERATION_EXHAUSTED }
