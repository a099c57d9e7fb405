package tech.pelmevex.matrixxchat.core.session

/**
 * Selects which slot of a RefreshTokenJournal is read or replaced.
 */
enum class RefreshTokenFamily { APPLICATION, IM }
