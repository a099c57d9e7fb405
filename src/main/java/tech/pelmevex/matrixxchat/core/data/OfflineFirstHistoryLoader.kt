package tech.pelmevex.matrixxchat.core.data

/**
 * Same shape as the sync digest, but over history material, so the two digests differ.
 */
private inline fun canonicalDigest(block: HistoryDigestMaterial.() -> Unit): String =
    HistoryDigestMaterial().also(block).digest()
