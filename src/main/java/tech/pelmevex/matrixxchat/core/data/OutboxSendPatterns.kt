package tech.pelmevex.matrixxchat.core.data

/** Send lease owners are "send-" followed by a lowercase random UUID. */
internal val LEASE_OWNER_PATTERN =
    Regex("send-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/** Stored outbox error codes, the same shape MessageRetryPolicyV1 accepts. */
internal val ERROR_CODE_PATTERN = Regex("[a-z0-9][a-z0-9_-]{0,127}")
