/*
 * Accepts a refresh token only if it is 1 to 8192 printable ASCII characters, space excluded, and
 * returns it unchanged.
 */
@file:JvmName("SessionRefreshAttemptKt")

package tech.pelmevex.matrixxchat.core.network

fun validateRefreshToken(value: String): String =
    require(value.length in 1..8192 && value.all { it in '!'..'~' }) {
        "Invalid session credential"
    }.let { value }
