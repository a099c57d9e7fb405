package tech.pelmevex.matrixxchat.core.data

/**
 * Builds digest material through the block, then hashes it; field order inside the block changes
 * the result.
 */
private inline fun canonicalDigest(block: CanonicalDigestMaterial.() -> Unit): String =
    CanonicalDigestMaterial().also(block).digest()
