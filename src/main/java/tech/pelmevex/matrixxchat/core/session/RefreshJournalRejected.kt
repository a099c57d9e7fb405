/*
 * IllegalStateException carrying a RefreshJournalDenial, with only its name in the message.
 */
package tech.pelmevex.matrixxchat.core.session

class RefreshJournalRejected(val reason: RefreshJournalDenial) :
    IllegalStateException("Refresh journal transition rejected: ${reason.name}")
