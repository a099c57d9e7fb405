package tech.pelmevex.matrixxchat.core.push

/**
 * Route refs must be 16 to 128 ASCII letters, digits, underscore or hyphen.
 */
private val ACCOUNT_ROUTE_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
