/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters; sha256Of
 * gives Java callers a plain static function.
 */
@file:JvmName("HashingKt")

package tech.pelmevex.matrixxchat.core.common

import java.security.MessageDigest

fun String.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}

@JvmName("sha256Of")
fun sha256(value: String): String = value.sha256()
